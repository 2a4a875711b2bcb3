/*
 * Keeps an ordered list of named entries whose int state survives a reorder; setState changes one
 * entry, and get, size and isSelectable read the list back. After reorder, state-1 entries come
 * first, then state-0, then any other state, each group in input order.
 */
package com.evratia.blebase;

import java.util.ArrayList;
import java.util.List;

public class ItemList {
    class Entry {
        public String name;
        public int state;
    }

    private List<Entry> items = new ArrayList<Entry>();

    public void reorder(List<String> dataList) {
        // 保存原有状态
        List<Entry> oldItem = new ArrayList<Entry>();
        for (Entry i : items) {
            oldItem.add(i);
        }

        // 清空items
        items.clear();

        int stateOneCount = 0;
        int stateZeroCount = 0;

        // 遍历新数据并沿用旧状态：状态为1的项排在最前，状态为0的项其次，其余追加到列表尾部
        for (String item : dataList) {
            int i = 0;
            boolean exist = false;
            Entry newItem = new Entry();
            // 检查该项是否已经存在
            for (i = 0; i < oldItem.size(); ++i) {
                if (item.equals(oldItem.get(i).name)) {
                    exist = true;
                    break;
                }
            }

            if (exist) {
                newItem.name = oldItem.get(i).name;
                newItem.state = oldItem.get(i).state;
            } else {
                newItem.name = item;
                newItem.state = 0;
            }

            if (newItem.state == 0) {
                // Inserting at the end of each block keeps input order; for example a(0), b(1),
                // c(0), d(2) yields b, a, c, d.
                items.add(stateOneCount + stateZeroCount, newItem);
                ++stateZeroCount;
            } else if (newItem.state == 1) {
                items.add(stateOneCount, newItem);
                ++stateOneCount;
            } else {
                items.add(newItem);
            }
        }
    }

    public void setState(String name, int state) {
        for (int i = 0; i < items.size(); ++i) {
            Entry e = items.get(i);
            if (e.name.equals(name)) {
                e.state = state;
                items.set(i, e);
                return;
            }
        }
    }

    public Entry get(int i) {
        // A negative i is not rejected and makes items.get throw; i at or past the size returns
        // null.
        if (i < items.size()) {
            return items.get(i);
        }

        return null;
    }

    /**
     * Only state 2 blocks selection; any other value, including ones outside 0 to 2, counts as
     * selectable.
     */
    public boolean isSelectable(Entry e) {
        return e.state != 2;
    }

    public int size() {
        if (items == null) {
            return 0;
        }

        return items.size();
    }
}
