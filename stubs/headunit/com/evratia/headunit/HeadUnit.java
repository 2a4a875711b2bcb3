package com.evratia.headunit;

import static com.evratia.blebase.BleBaseLib.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in (test code) for the car stereo head unit, a device. GattLink puts it in range of the
 * phone in Robolectric's Bluetooth shadows. Each request frame the app sends is answered on the
 * unit's own thread 20-50 ms later, with the code BleManager registered for it and a payload laid
 * out as processResponses reads it, computed from the state below. What the unit changes by itself
 * (source 1080, power 2594, language 2676, EQ type 2832, and the screens' status pushes) it pushes.
 * Request codes are BleBaseLib's constants, as libBleBase frames them.
 */
public class HeadUnit {
	public static final String NAME = "SmartBT CarAudio";
	public static final String ADDRESS = "00:11:22:33:AA:81";

	/** Source bits of the function list and the current mode (bit i = SOURCES[i]). */
	public static final String[] SOURCES = {"Radio", "Media DISC", "Media USB", "Media USB2", "Media SD",
			"Bluetooth", "iPod", "Pandora", "Aux", "F Aux", "R Aux", "SiriusXM", "Weather", "USB", "SD",
			"R Camera", "F Camera", "ATV", "DTV", "Mobile Link", "GPS", "DAB"};
	public static final int RADIO = 0x1, DISC = 0x2, MEDIA_USB = 0x4, MEDIA_SD = 0x10, BLUETOOTH = 0x20,
			AUX = 0x100, USB = 0x2000, SD = 0x4000, R_CAMERA = 0x8000, DAB = 0x200000;
	private static final int MEDIA = DISC | MEDIA_USB | 0x8 | MEDIA_SD | USB | SD;
	/** Request of each source switch, and its bit. */
	private static final int[][] SWITCHES = {{code1041, RADIO}, {code1043, DISC}, {code1045, MEDIA_USB},
			{code1047, 0x8}, {code1049, MEDIA_SD}, {code1057, BLUETOOTH}, {code1059, 0x40}, {code1061, 0x80},
			{code1063, AUX}, {code1065, 0x200}, {code1073, 0x400}, {code1075, 0x800}, {code1077, 0x1000},
			{code1051, USB}, {code1053, SD}, {code1067, R_CAMERA}, {code1069, 0x10000}, {code1089, 0x20000},
			{code1091, 0x40000}, {code1093, 0x80000}, {code1095, 0x100000}, {code1097, DAB}};

	// EUROPE: FM in 10 kHz units, AM in kHz.
	private static final int FM_MIN = 8750, FM_MAX = 10800, FM_STEP = 5, AM_MIN = 522, AM_MAX = 1620, AM_STEP = 9;
	private static final int[] FM_STATIONS = {8810, 8970, 9150, 9390, 9580, 9810, 10030, 10250, 10470, 10650};
	private static final int[] AM_STATIONS = {558, 693, 909, 1089, 1215, 1458};
	/** Folder, title, artist, album, seconds. */
	private static final String[][] TRACKS = {
			{"Road Trip", "Open Highway", "The Mileposts", "Long Way Round", "225"},
			{"Road Trip", "Night Drive", "Neon Coast", "Afterglow", "252"},
			{"Road Trip", "Exit 42", "The Mileposts", "Long Way Round", "198"},
			{"Road Trip", "Tail Lights", "Kite Season", "Paper Planes", "240"},
			{"Road Trip", "Cruise Control", "Neon Coast", "Afterglow", "211"},
			{"Chill", "Slow River", "Ada Moor", "Still Water", "287"},
			{"Chill", "Blue Hour", "Ada Moor", "Still Water", "263"},
			{"Chill", "Café Lumière", "Élodie Sans", "Rive Gauche", "175"},
			{"Chill", "Paper Moon", "Kite Season", "Paper Planes", "230"},
			{"Chill", "Last Light", "Orla Finch", "Evenings", "305"},
			{"Chill", "Low Tide", "Orla Finch", "", "248"},
			{"Chill", "Rooftops", "Ada Moor", "Still Water", "219"},
			{"Chill", "Half Asleep", "Kite Season", "Paper Planes", "266"},
			{"Chill", "Homeward", "Neon Coast", "Afterglow", "290"}};
	private static final List<String> FOLDERS = Arrays.asList("Road Trip", "Chill");
	/** The phone's playlist (Bluetooth music): title, artist, album. */
	private static final String[][] PHONE = {{"Sunday Morning", "Lena Hart", "Coastline"},
			{"Harbour Lights", "Lena Hart", "Coastline"}, {"Wild Heart", "The Foxgloves", "Meadow"}};
	/** DAB services: name, DLS text, PTY code, ensemble. */
	private static final String[][] SERVICES = {{"Radio Aurora", "Aurora: non-stop pop hits", "10", "12B 225.648 MHz"},
			{"Metro Jazz", "Late night jazz with Sam Reed", "24", "12B 225.648 MHz"},
			{"News 24", "Headlines every half hour", "1", "11D 222.064 MHz"},
			{"Coast Rock", "Coast Rock: classic anthems", "11", "11D 222.064 MHz"}};
	/** EQ preset curves (Flat, Pop, Classic, Rock, Jazz) at five points across the bands. */
	private static final int[][] CURVES = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {-1, 2, 3, 1, -1}, {3, 2, -1, 2, 3},
			{4, 1, -2, 1, 4}, {3, 1, 0, 2, 3}};
	private static final byte[] NONE = new byte[0];
	public static final int MAX_EQ_BASS = 14, MAX_SPEAKER = 14, MAX_EQ_BAND = 14;

	private static HeadUnit installed;
	private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "head unit");
		t.setDaemon(true);
		return t;
	});
	private final Random random = new Random(7);
	private final Map<Integer, Request> requests = new HashMap<>();
	private final Map<Integer, Integer> answers = new HashMap<>();
	private final Context app;
	private GattLink link;
	/** Request codes in the order the unit got them; tests read it while the unit's thread adds to it. */
	public final List<Integer> received = new CopyOnWriteArrayList<>();

	public final String model = "HU-7001", marker = "SmartBT", firmware = "V1.2.0";
	public final byte[] hardware = {1, 0, 3};
	public volatile boolean power = true, phoneConnected = true;
	public volatile int functions = RADIO | DISC | BLUETOOTH | AUX | USB | SD | R_CAMERA | DAB, mode = RADIO;
	public volatile boolean mute;
	public volatile int volume = 12, maxVolume = 40, balance = 7, fader = 7, loudness, beep = 1;
	/** 2832 code: 0x00 eq7, 0x01 eq9, 0x02 eq15, 0x12 eq15_vol, 0x03 eq20, 0x13 eq20_vol; bandAdjust 1: bands settable. */
	public volatile int eqBandType = 0x00, eqPreset = 1, bass = 7, treble = 7, bandAdjust = 1;
	public final int[] bands = new int[20];
	/** 3-band EQ (eq, bass, middle, treble) and zones (front, then state and level of zones 1-3). */
	public final int[] threeBand = {0, 7, 7, 7}, zones = new int[7];
	/** Radio: band 1-3 FM1-FM3, 4-5 AM1-AM2; frequency and six presets per band; area 1 EUROPE. */
	public volatile int band = 1, area = 1;
	public final int[] frequency = {0, 9810, 9810, 9810, 999, 999};
	public final int[][] presets = new int[6][];
	public volatile boolean stereo = true, local;
	public volatile int ta = 1, af = 1, rdsType, pty = 10;
	/** Media (USB, SD, disc): track 1-based, position in s, status, repeat 0-3, random 0/2, intro. */
	public volatile int track = 1, position, repeat = 2, shuffle, intro, cursor = 1;
	public volatile boolean playing = true, phonePlaying = true;
	public volatile int phoneTrack, dabService, dabState = 1, dabSignal = 4, dabPace = 100;
	public volatile int language, lightColor, lightLevel = 255, timeFormat, settings = 0xFF, learnedKeys;
	public volatile boolean learning, keyCaptured;
	private LocalDateTime clock = LocalDateTime.of(2025, 1, 1, 12, 0);
	private long clockAt = System.nanoTime();
	private int ticks;

	private interface Request {
		byte[] answer(byte[] p);
	}

	/** Puts a head unit in range of the phone (Bluetooth on, advertising); it starts in Radio mode. */
	public static synchronized HeadUnit install(Context context) {
		if (installed != null) {
			installed.thread.shutdownNow();
		}
		installed = new HeadUnit(context.getApplicationContext());
		installed.link = new GattLink(installed, installed.app, NAME, ADDRESS);
		installed.link.phoneConnected(installed.phoneConnected);
		return installed;
	}

	private HeadUnit(Context app) {
		this.app = app;
		Arrays.fill(bands, MAX_EQ_BAND / 2);
		for (int b = 1; b <= 5; b++) {
			presets[b] = b <= 3 ? new int[] {8750, 9010, 9810, 10610, 10800, 8750} : new int[] {522, 603, 999, 1404, 1620, 522};
		}
		table();
		thread.scheduleAtFixedRate(() -> later(0, this::tick), 1, 1, TimeUnit.SECONDS);
	}

	// ---- test API: what the unit or its user does by itself ----

	public boolean isConnected() {
		return link.isConnected();
	}

	public String modeName() {
		return power ? SOURCES[Integer.numberOfTrailingZeros(mode)] : "POW";
	}

	/** Switches the source on the unit (and makes it available); "POW" switches the unit off. */
	public void setMode(String name) {
		if (name.equalsIgnoreCase("POW")) {
			powerOff();
			return;
		}
		int i = 0;
		while (i < SOURCES.length && !SOURCES[i].equalsIgnoreCase(name)) {
			i++;
		}
		if (i == SOURCES.length) {
			throw new IllegalArgumentException("no source " + name);
		}
		int bit = 1 << i;
		synchronized (this) {
			functions |= bit;
			mode = bit;
			power = true;
			push(code1080, currentMode());
		}
	}

	public synchronized void powerOff() {
		power = false;
		push(code2594, b(0));
	}

	public synchronized void powerOn() {
		power = true;
		push(code2594, b(1));
		push(code1080, currentMode());
	}

	public synchronized void setLanguage(int code) {
		language = code;
		push(code2676, b(code));
	}

	public synchronized void setEqBandType(int code) {
		eqBandType = code;
		push(code2832, b(code));
	}

	/** The user picks an EQ preset on the unit (0 User, 1-5 Flat..Jazz). */
	public synchronized void setEqPreset(int preset) {
		byte[] p = eqInfo();
		p[0] = (byte) preset;
		p[p.length - 1] = 0;
		setEq(p);
	}

	/** The user sets balance and fader on the unit. */
	public synchronized void setBalance(int balance, int fader) {
		this.balance = balance;
		this.fader = fader;
		push(code2838, b(balance, fader));
	}

	/** The phone's Bluetooth (A2DP) link to the unit, for the Bluetooth music source. */
	public synchronized void setPhoneConnected(boolean on) {
		phoneConnected = on;
		link.phoneConnected(on);
		push(code1552, b(on ? 1 : 0));
	}

	/** The user switches the unit's clock to 24-hour (0) or 12-hour (1); the unit reports its clock. */
	public synchronized void setTimeFormat(int format) {
		timeFormat = format;
		push(code2852, requests.get((int) code2851).answer(null));
	}

	/** The unit's clock now. */
	public synchronized LocalDateTime clock() {
		return clock.plusNanos(System.nanoTime() - clockAt);
	}

	/** A steering-wheel key pressed while the unit learns one. */
	public synchronized void pressSteeringKey() {
		if (learning) {
			keyCaptured = true;
			push(code2916, b(1));
		}
	}

	/** Sends any frame 30 ms from now (after what is already queued). */
	public void push(int code, byte[] payload) {
		later(30, () -> link.send(frame(code, payload)));
	}

	// ---- the link ----

	@SuppressWarnings("deprecation")
	void later(long ms, Runnable r) {
		try {
			thread.schedule(() -> {
				if (RuntimeEnvironment.application != app) {
					thread.shutdownNow(); // the test that installed the unit is over
					return;
				}
				try {
					r.run();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}, ms, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			// uninstalled
		}
	}

	/** A whole request frame from the app (any thread). */
	void received(int code, byte[] payload) {
		received.add(code);
		later(20 + random.nextInt(31), () -> {
			Request r = requests.get(code);
			byte[] a;
			if (r == null) {
				System.out.println("head unit: unknown request " + code);
				return;
			}
			synchronized (this) {
				a = r.answer(payload);
			}
			if (a != null) {
				link.send(frame(answers.get(code), a));
			}
		});
	}

	static byte[] frame(int code, byte[] p) {
		byte[] f = new byte[5 + p.length];
		f[0] = 0x5A;
		f[1] = (byte) (code >> 8);
		f[2] = (byte) code;
		f[3] = (byte) p.length;
		System.arraycopy(p, 0, f, 4, p.length);
		int sum = 0;
		for (int i = 1; i < 4 + p.length; i++) {
			sum += f[i] & 0xFF;
		}
		f[4 + p.length] = (byte) sum;
		return f;
	}

	private void on(int request, Request r) {
		on(request, request + 1, r);
	}

	private void on(int request, int answer, Request r) {
		requests.put(request, r);
		answers.put(request, answer);
	}

	// ---- requests: each answer as processResponses reads it ----

	private void table() {
		on(code257, p -> {
			push(code2672, NONE);
			push(code2832, b(eqBandType));
			push(code1552, b(phoneConnected ? 1 : 0));
			return NONE;
		});
		on(code261, p -> utf8(firmware));
		on(code263, p -> hardware.clone());
		on(code265, p -> utf8(model));
		on(code267, p -> utf8(marker));
		on(code269, p -> o().w24(functions).get());
		on(code271, p -> utf8(NAME));

		on(code513, p -> done(setBand(u(p, 0))));
		on(code515, p -> o().b(band, 6).w(presets[band]).get());
		on(code517, p -> done(setBand(u(p, 0)) && tunePreset(u(p, 1)) && push539()));
		on(code519, p -> step(-1) ? seekInfo() : null);
		on(code521, p -> step(1) ? seekInfo() : null);
		on(code523, p -> done(setBand(u(p, 0)) && tune(u(p, 2) << 8 | u(p, 3)) && push539()));
		on(code529, p -> seek(-1) ? seekInfo() : null);
		on(code531, p -> seek(1) ? seekInfo() : null);
		on(code533, p -> b(autoStore() ? 1 : 0));
		on(code535, p -> b(presetScan() ? 1 : 0));
		on(code538, code539, p -> freqInfo());
		on(code545, p -> totalInfo());
		on(code547, p -> done(savePreset(u(p, 0))));
		on(code549, p -> b(0, 0, pty));
		on(code551, p -> o().b(area).w(am() ? AM_MIN : FM_MIN).w(am() ? AM_MAX : FM_MAX).b(step(), band).get());
		on(code561, p -> b(stereo ? 1 : 0));
		on(code563, p -> b(local ? 1 : 0));

		on(code769, p -> dirList(u(p, 0), u(p, 1) << 8 | u(p, 2), u(p, 3) << 8 | u(p, 4)));
		on(code771, p -> done(play(u(p, 1) << 8 | u(p, 2))));
		on(code773, p -> o().txt(t(1)).get());
		on(code775, p -> o().txt(t(2)).get());
		on(code777, p -> o().txt(t(3)).get());
		on(code779, p -> playTime());
		on(code781, p -> o().w(cursor).w(track).w(TRACKS.length).w(FOLDERS.size()).w(TRACKS.length).w(folder()).get());
		on(code785, p -> done(scroll(u(p, 0) << 8 | u(p, 1))));
		on(code787, p -> done(scroll(u(p, 0) << 8 | u(p, 1))));
		on(code789, p -> startInfo());
		on(code791, p -> o().pad(t(1)).pad(t(2)).pad(t(3)).get());
		on(code793, p -> totalPlayInfo());
		on(code795, p -> o().b(3).w(track).utf8(t(1)).get());
		on(code1553, p -> utf8(phone(0)));
		on(code1555, p -> utf8(phone(1)));
		on(code1557, p -> utf8(phone(2)));

		for (int[] s : SWITCHES) {
			on(s[0], p -> b(switchTo(s[1], u(p, 0)) ? 1 : 0));
		}
		on(code1079, p -> currentMode());

		on(code1281, p -> b((functions & DISC) != 0 ? 0x07 : 0x00));
		on(code1283, p -> b(track, repeat, shuffle));
		on(code1297, p -> b(intro ^= 1));
		on(code1299, p -> b((shuffle = shuffle == 0 ? 2 : 0) != 0 ? 1 : 0));
		on(code1301, p -> b(repeat = (repeat + 1) % 4));
		on(code1307, p -> done(setPlaying(true)));

		on(code2592, code2592, p -> NONE);
		on(code2593, p -> {
			power = !power;
			if (power) {
				push(code1080, currentMode());
			}
			return b(power ? 1 : 0);
		});
		on(code2595, code2820, p -> setVolume(volume + 1) ? volInfo() : null);
		on(code2597, code2820, p -> setVolume(volume - 1) ? volInfo() : null);
		on(code2599, p -> b((mute = u(p, 0) == 1) ? 1 : 0));
		on(code2601, code2601, p -> done(eject()));
		on(code2603, p -> done(setZoneVolume(u(p, 0), u(p, 1))));
		on(code2605, p -> copy(p, threeBand, 0, 4));
		on(code2609, p -> done(copy(p, threeBand, 0, 4) != null));
		on(code2611, p -> b(loudness = u(p, 0), beep = u(p, 1), balance = u(p, 2), fader = u(p, 3)));
		on(code2613, p -> b(zones[0] = u(p, 0), zones[1] = u(p, 1), zones[3] = u(p, 2), zones[5] = u(p, 3)));
		on(code2625, p -> done(setPlaying(true)));
		on(code2627, p -> done(setPlaying(false)));
		on(code2629, p -> done(key(0x12, false)));
		on(code2631, p -> done(key(0x13, false)));
		on(code2633, p -> done(key(0x13, true)));
		on(code2635, p -> done(key(0x12, true)));
		on(code2637, p -> NONE);
		on(code2641, p -> option(u(p, 0), u(p, 1)) ? b(u(p, 0), u(p, 1)) : null);
		on(code2643, p -> b((mode == BLUETOOTH ? phonePlaying : playing) ? 0 : 1));
		on(code2645, p -> o().b(bandCount(), eqCode(), MAX_EQ_BAND).b(Arrays.copyOf(bands, bandCount())).get());
		on(code2647, p -> done(switchTo(R_CAMERA, 1)));
		on(code2657, p -> done(keypad(u(p, 0) << 8 | u(p, 1))));
		on(code2673, p -> {
			language = u(p, 0);
			return NONE;
		});
		on(code2675, p -> b(language));
		on(code2721, p -> done(key(u(p, 1), u(p, 0) == 1)));
		on(code2819, p -> volInfo());
		on(code2821, p -> b(zones));
		on(code2823, p -> b(zones));
		on(code2825, p -> b(mute ? 1 : 0, volume, maxVolume, MAX_EQ_BASS, MAX_SPEAKER, MAX_EQ_BAND));
		on(code2833, p -> eqInfo());
		on(code2835, p -> done(setEq(p)));
		on(code2837, p -> b(balance, fader));
		on(code2839, p -> {
			balance = u(p, 0);
			fader = u(p, 1);
			return NONE;
		});
		on(code2841, p -> {
			if (u(p, 0) >= 1 && u(p, 0) <= bandCount()) {
				bands[u(p, 0) - 1] = u(p, 1);
			}
			return NONE;
		});
		on(code2843, p -> {
			if (u(p, 0) == 1) {
				bass = u(p, 1);
			} else if (u(p, 0) == 2) {
				treble = u(p, 1);
			}
			return NONE;
		});

		on(code2849, p -> o().w(settings).get());
		on(code2851, p -> {
			LocalDateTime t = clock.plusNanos(System.nanoTime() - clockAt);
			return o().b(timeFormat).w(t.getYear()).b(t.getMonthValue(), t.getDayOfMonth(), t.getHour(),
					t.getMinute(), t.getSecond()).get();
		});
		on(code2853, p -> {
			clock = LocalDateTime.of(u(p, 1) << 8 | u(p, 2), u(p, 3), u(p, 4), u(p, 5), u(p, 6), u(p, 7));
			clockAt = System.nanoTime();
			timeFormat = u(p, 0);
			return NONE;
		});
		on(code2855, p -> b(lightColor, lightLevel));
		on(code2857, p -> {
			lightColor = u(p, 0);
			lightLevel = u(p, 1);
			return NONE;
		});
		on(code2859, p -> b(ta, af, rdsType, pty));
		on(code2861, p -> {
			ta = u(p, 0);
			af = u(p, 1);
			rdsType = u(p, 2);
			pty = u(p, 3);
			return NONE;
		});
		on(code2867, p -> b((functions & DISC) != 0 ? 1 : 0));

		on(code2881, p -> b(dabState));
		on(code2883, p -> o().txt(SERVICES[dabService][1]).get());
		on(code2885, p -> o().txt(SERVICES[dabService][0]).get());
		on(code2887, p -> o().txt(SERVICES[dabService][3]).get());
		on(code2889, p -> b(Integer.parseInt(SERVICES[dabService][2])));
		on(code2891, p -> b(dabSignal));
		// The app's Search key sends only the pace request: the unit takes it as the seek.
		on(code2893, p -> {
			if (power && mode == DAB && dabState != 3) {
				dabPace = 0;
				push(code2882, b(dabState = 3));
			}
			return b(dabPace);
		});

		on(code2913, p -> o().w(learnedKeys).get());
		on(code2915, p -> {
			learning = true;
			keyCaptured = false;
			return b(1);
		});
		on(code2917, p -> {
			if (learning && keyCaptured) {
				learnedKeys |= u(p, 0) << 8 | u(p, 1);
			}
			keyCaptured = false;
			return NONE;
		});
		on(code2919, p -> {
			learnedKeys = 0;
			return NONE;
		});
		on(code2921, p -> {
			learning = false;
			return NONE;
		});
	}

	// ---- state changes ----

	private byte[] currentMode() {
		return o().w24(power ? mode : 0).get();
	}

	private boolean switchTo(int bit, int state) {
		if (state != 1 || (functions & bit) == 0 || bit == BLUETOOTH && !phoneConnected) {
			return false;
		}
		power = true;
		mode = bit;
		return true;
	}

	private boolean setVolume(int v) {
		volume = Math.max(0, Math.min(maxVolume, v));
		mute = false;
		return true;
	}

	private byte[] volInfo() {
		return b(mute ? 1 : 0, volume);
	}

	private boolean setZoneVolume(int zone, int level) {
		if (zone == 0) {
			setVolume(level);
			push(code2820, volInfo());
		} else if (zone <= 3) {
			zones[2 * zone] = level;
		}
		return true;
	}

	private boolean eject() {
		if ((functions & DISC) != 0) {
			functions &= ~DISC;
			if (mode == DISC) {
				mode = RADIO;
				push(code1080, currentMode());
			}
		}
		return true;
	}

	private boolean option(int type, int state) {
		if (type == 0) {
			repeat = state % 4;
		} else if (type == 1) {
			shuffle = state;
		} else if (type == 2) {
			intro = state;
		}
		push(code790, startInfo());
		return true;
	}

	/** A remote-control key (sysIRInfo; hold = long press) acting on the current source. */
	private boolean key(int code, boolean hold) {
		int d = code == 0x13 ? 1 : -1;
		if (mode == RADIO) {
			if ((code == 0x12 || code == 0x13) && hold) {
				seek(d);
				push(d > 0 ? code532 : code530, seekInfo()); // the seek's result, as Radio Seek Up/Down
			} else if (code == 0x12 || code == 0x13) {
				return step(d) && push539();
			} else if (code == 0x2D) {
				return hold ? autoStore() : presetScan();
			} else if (code == 0x1F) {
				band = band % 5 + 1;
				push(code552, o().b(area).w(am() ? AM_MIN : FM_MIN).w(am() ? AM_MAX : FM_MAX).b(step(), band).get());
				push(code546, totalInfo());
			} else if (code == 0x2F) {
				push(code562, b((stereo = !stereo) ? 1 : 0));
			} else if (code == 0x30) {
				push(code564, b((local = !local) ? 1 : 0));
			}
		} else if ((mode & MEDIA) != 0) {
			if ((code == 0x12 || code == 0x13) && hold) {
				position = Math.max(0, Math.min(duration() - 1, position + 10 * d));
				push(code780, playTime());
			} else if (code == 0x12 || code == 0x13) {
				play((track - 1 + d + TRACKS.length) % TRACKS.length + 1);
			} else if (code == 0x16 || code == 13 || code == 23) {
				if (code == 23) {
					position = 0;
				}
				setPlaying(code == 0x16 ? !playing : code == 13);
			} else if (code == 0x1A) {
				option(0, repeat + 1);
			} else if (code == 0x1C) {
				option(1, shuffle == 0 ? 2 : 0);
			}
		} else if (mode == BLUETOOTH && phoneConnected) {
			if (code == 0x12 || code == 0x13) {
				phoneTrack = (phoneTrack + d + PHONE.length) % PHONE.length;
				push(code1554, utf8(phone(0)));
				push(code1556, utf8(phone(1)));
				push(code1558, utf8(phone(2)));
			} else if (code == 0x16) {
				setPlaying(!phonePlaying);
			}
		} else if (mode == DAB) {
			if (code == 0x12 || code == 0x13) {
				dabService = (dabService + d + SERVICES.length) % SERVICES.length;
				push(code2886, o().txt(SERVICES[dabService][0]).get());
				push(code2884, o().txt(SERVICES[dabService][1]).get());
				push(code2890, b(Integer.parseInt(SERVICES[dabService][2])));
			} else if (code == 0x16) {
				push(code2882, b(dabState = dabState == 1 ? 2 : 1));
			}
		}
		return true;
	}

	/** The number keypad: a track in media sources, a frequency on the radio. */
	private boolean keypad(int value) {
		if ((mode & MEDIA) != 0) {
			return play(value);
		}
		return mode == RADIO && value >= (am() ? AM_MIN : FM_MIN) && value <= (am() ? AM_MAX : FM_MAX)
				&& tune(value) && push539();
	}

	private boolean setPlaying(boolean on) {
		if (mode == BLUETOOTH) {
			phonePlaying = on;
			push(code2644, b(on ? 0 : 1));
		} else {
			playing = on;
			push(code790, startInfo());
			push(code794, totalPlayInfo());
		}
		return true;
	}

	// ---- radio ----

	private boolean am() {
		return band >= 4;
	}

	private int step() {
		return am() ? AM_STEP : FM_STEP;
	}

	private boolean setBand(int b) {
		if (b >= 1 && b <= 5) {
			band = b;
		}
		return true;
	}

	private boolean tune(int f) {
		int min = am() ? AM_MIN : FM_MIN;
		f = Math.max(min, Math.min(am() ? AM_MAX : FM_MAX, f));
		frequency[band] = f - (f - min) % step();
		return true;
	}

	private boolean step(int d) {
		int f = frequency[band] + d * step(), min = am() ? AM_MIN : FM_MIN, max = am() ? AM_MAX : FM_MAX;
		frequency[band] = f > max ? min : f < min ? max : f;
		return true;
	}

	/** Seeks to the next receivable station up or down (wrapping). */
	private boolean seek(int d) {
		int[] st = am() ? AM_STATIONS : FM_STATIONS;
		int f = frequency[band], next = d > 0 ? st[0] : st[st.length - 1];
		for (int s : st) {
			if (d > 0 && s > f) {
				next = s;
				break;
			} else if (d < 0 && s < f) {
				next = s;
			}
		}
		frequency[band] = next;
		return true;
	}

	private boolean tunePreset(int i) {
		if (i >= 1 && i <= 6) {
			frequency[band] = presets[band][i - 1];
		}
		return true;
	}

	private boolean savePreset(int i) {
		if (i >= 1 && i <= 6) {
			presets[band][i - 1] = frequency[band];
			push(code546, totalInfo());
		}
		return true;
	}

	/** Stores the six first stations found in the band's presets and tunes to the first. */
	private boolean autoStore() {
		presets[band] = Arrays.copyOf(am() ? AM_STATIONS : FM_STATIONS, 6);
		tunePreset(1);
		push(code546, totalInfo());
		return true;
	}

	/** Preset scan: moves on to the next preset. */
	private boolean presetScan() {
		return tunePreset(preset() % 6 + 1) && push539();
	}

	private int preset() {
		for (int i = 0; i < 6; i++) {
			if (presets[band][i] == frequency[band]) {
				return i + 1;
			}
		}
		return 0;
	}

	private boolean push539() {
		push(code539, freqInfo());
		return true;
	}

	private byte[] freqInfo() {
		return o().b(band, 0).w(frequency[band]).b(preset()).get();
	}

	private byte[] seekInfo() {
		return o().b(band, preset()).w(frequency[band]).get();
	}

	private byte[] totalInfo() {
		return o().a(freqInfo()).b(6).w(presets[band]).get();
	}

	// ---- media ----

	private String t(int i) {
		return TRACKS[track - 1][i];
	}

	private int duration() {
		return Integer.parseInt(t(4));
	}

	private int folder() {
		return FOLDERS.indexOf(t(0)) + 1;
	}

	private String phone(int i) {
		return phoneConnected ? PHONE[phoneTrack][i] : "";
	}

	private boolean play(int i) {
		if (i < 1 || i > TRACKS.length) {
			return false;
		}
		track = i;
		position = 0;
		playing = true;
		push(code794, totalPlayInfo());
		push(code774, o().txt(t(1)).get());
		push(code776, o().txt(t(2)).get());
		push(code778, o().txt(t(3)).get());
		return true;
	}

	private boolean scroll(int index) {
		cursor = Math.max(1, Math.min(TRACKS.length, index));
		return true;
	}

	/** The folder (type 1) or track list from start, count entries: the first answers, the rest follow. */
	private byte[] dirList(int type, int start, int count) {
		List<String> names = new ArrayList<>(FOLDERS);
		if (type != 1) {
			names.clear();
			for (String[] t : TRACKS) {
				names.add(t[1]);
			}
		}
		if (start < 1 || start > names.size()) {
			return o().b(type).w(0).get();
		}
		for (int i = start + 1; i < start + count && i <= names.size(); i++) {
			push(code770, o().b(type).w(i).txt(names.get(i - 1)).get());
		}
		return o().b(type).w(start).txt(names.get(start - 1)).get();
	}

	private byte[] hms(int s) {
		return b(s / 3600, s / 60 % 60, s % 60);
	}

	private byte[] playTime() {
		return o().a(hms(duration())).a(hms(position)).a(hms(duration() - position)).get();
	}

	private byte[] startInfo() {
		return o().w(TRACKS.length).b(playing ? 0 : 1, repeat, shuffle, intro).get();
	}

	private byte[] totalPlayInfo() {
		return o().a(hms(duration())).a(hms(position)).w(cursor).w(track).w(TRACKS.length).w(FOLDERS.size())
				.w(TRACKS.length).w(folder()).b(playing ? 0 : 1, repeat, shuffle, intro).get();
	}

	/** Each second: the play time of a playing media source (and the next track at the end); DAB signal and search. */
	private synchronized void tick() {
		if (power && mode == DAB && ++ticks % 2 == 0) {
			push(code2892, b(dabSignal));
		}
		if (power && mode == DAB && dabState == 3) {
			push(code2894, b(dabPace = Math.min(100, dabPace + 25)));
			if (dabPace == 100) {
				push(code2882, b(dabState = 1));
			}
		}
		if (!power || (mode & MEDIA) == 0 || !playing) {
			return;
		}
		if (++position < duration()) {
			push(code780, playTime());
		} else {
			play(shuffle != 0 ? random.nextInt(TRACKS.length) + 1 : repeat == 0 ? track : track % TRACKS.length + 1);
		}
	}

	// ---- EQ ----

	private int bandCount() {
		int n = eqBandType & 0x0F;
		return n == 1 ? 9 : n == 2 ? 15 : n == 3 ? 20 : 7;
	}

	/** eq7 and the _vol types carry bass and treble. */
	private boolean eqTone() {
		return eqBandType == 0 || (eqBandType & 0x10) != 0;
	}

	private int eqCode() {
		int n = bandCount();
		return (n == 7 ? 0 : n == 9 ? 0x10 : n == 15 ? 0x20 : 0x30) + eqPreset;
	}

	private byte[] eqInfo() {
		Out o = o().b(eqCode());
		if (eqTone()) {
			o.b(bass, treble);
		}
		return o.b(loudness).b(Arrays.copyOf(bands, bandCount())).b(bandAdjust).get();
	}

	/** eq10Band: [eq, (bass, treble,) loud, bands, flag (0: the preset's curve)]; another length is ignored. */
	private boolean setEq(byte[] p) {
		int n = bandCount(), i = 0;
		boolean tone = p.length == n + 5;
		if (!tone && p.length != n + 3) {
			return true;
		}
		eqPreset = Math.min(u(p, i++) & 0x0F, 5);
		if (tone) {
			bass = u(p, i++);
			treble = u(p, i++);
		}
		loudness = u(p, i++);
		for (int k = 0; k < n; k++) {
			bands[k] = u(p, i++);
		}
		if (u(p, i) == 0 && eqPreset > 0) {
			for (int k = 0; k < n; k++) {
				double x = 4.0 * k / (n - 1);
				int lo = (int) x, hi = Math.min(lo + 1, 4);
				int[] c = CURVES[eqPreset];
				bands[k] = MAX_EQ_BAND / 2 + (int) Math.round(c[lo] + (c[hi] - c[lo]) * (x - lo));
			}
		}
		push(code2834, eqInfo());
		return true;
	}

	// ---- bytes ----

	private static int u(byte[] p, int i) {
		return i < p.length ? p[i] & 0xFF : 0;
	}

	/** The empty answer of a setting request, once its change is done. */
	private static byte[] done(boolean changed) {
		return NONE;
	}

	private static byte[] copy(byte[] p, int[] to, int from, int n) {
		for (int i = 0; i < n; i++) {
			to[from + i] = u(p, i);
		}
		return b(Arrays.copyOfRange(to, from, from + n));
	}

	private static byte[] b(int... v) {
		return o().b(v).get();
	}

	private static byte[] utf8(String s) {
		return o().utf8(s).get();
	}

	private static Out o() {
		return new Out();
	}

	/** Payload builder: bytes, u16/u24 big-endian, and the app's text encodings. */
	private static final class Out {
		private final ByteArrayOutputStream s = new ByteArrayOutputStream();

		Out b(int... v) {
			for (int x : v) {
				s.write(x);
			}
			return this;
		}

		Out a(byte[] v) {
			s.write(v, 0, v.length);
			return this;
		}

		Out w(int... v) {
			for (int x : v) {
				b(x >> 8, x);
			}
			return this;
		}

		Out w24(int v) {
			return b(v >> 16, v >> 8, v);
		}

		/** As ByteConverter.toText reads it: ASCII if it can be, else UTF-16LE. */
		Out txt(String t) {
			return a(t.getBytes(t.chars().allMatch(c -> c > 0 && c < 0x80)
					? StandardCharsets.US_ASCII : StandardCharsets.UTF_16LE));
		}

		Out utf8(String t) {
			return a(t.getBytes(StandardCharsets.UTF_8));
		}

		/** A fixed 32-byte field (mediaTextInfo), NUL padded. */
		Out pad(String t) {
			return a(Arrays.copyOf(t.getBytes(StandardCharsets.UTF_8), 32));
		}

		byte[] get() {
			return s.toByteArray();
		}
	}
}
