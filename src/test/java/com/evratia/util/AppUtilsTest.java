/*
 * Checks that each setting AppUtils saves under the application context is read back, and what
 * each reads before any save.
 */
package com.evratia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Test
    public void savedSettingsAreReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        // An address never saved reads as type 0.
        assertEquals(0, AppUtils.getAddressType(context, "00:11:22:33:44:55"));
        AppUtils.saveAddressType(context, "00:11:22:33:44:55", 2);
        // Each address keeps its own type; the second save leaves the first one alone.
        AppUtils.saveAddressType(context, "00:11:22:33:44:66", 1);
        assertEquals(2, AppUtils.getAddressType(context, "00:11:22:33:44:55"));
        assertEquals(1, AppUtils.getAddressType(context, "00:11:22:33:44:66"));

        // The source list is empty until saved, and comes back in the saved order.
        assertTrue(AppUtils.loadFuncList(context).isEmpty());
        List<String> modes = Arrays.asList("Radio", "Media DISC", "F Aux", "Mobile Link");
        AppUtils.saveFuncList(modes, context);
        assertEquals(modes, AppUtils.loadFuncList(context));

        // The equalizer type reads "eq7" until another is saved.
        assertEquals("eq7", AppUtils.getEqType(context));
        AppUtils.saveEqType("eq20_vol", context);
        assertEquals("eq20_vol", AppUtils.getEqType(context));

        // The policy state starts at 0, not agreed.
        assertEquals(0, AppUtils.getPolicyState(context));
        AppUtils.savePolicyState(1, context);
        assertEquals(1, AppUtils.getPolicyState(context));

        // No language code until one is saved.
        assertEquals("", AppUtils.getLanguageCode(context));
        AppUtils.saveLanguageCode("iw", context);
        assertEquals("iw", AppUtils.getLanguageCode(context));
        // The current language follows the saved code.
        assertEquals("iw", AppUtils.getCurrentLanguage(context));
    }
}
