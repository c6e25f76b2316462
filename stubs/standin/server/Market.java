package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's small market, read from market.txt: each security with its name,
 * pinyin initials, type, price decimals, volume unit, previous close, floating shares, the
 * list types it belongs to and a day of ticks; prices are kept as ints scaled by the decimals.
 * Everything the quote answers show is computed from these ticks.
 */
class Market {

	static class Tick {
		int time; // HHMM
		int price;
		int volume;
	}

	static class Bar {
		int date;
		int open, high, low, close;
		long volume, amount;
	}

	static class Security {
		String code, name, pinyin;
		int type, decimals, volUnit, prevClose;
		long floatShares;
		int[] lists;
		final List<String> members = new ArrayList<String>();
		final List<Tick> ticks = new ArrayList<Tick>();
		final List<Bar> history = new ArrayList<Bar>();
		/** A fund's reports: {date, shares, subscribed, redeemed, holders, institutions' shares}. */
		final List<int[]> reports = new ArrayList<int[]>();

		boolean isHK() {
			return code.startsWith("HK");
		}

		boolean inList(int list) {
			for (int l : lists) {
				if (l == list) {
					return true;
				}
			}
			return false;
		}

		/** Trading sections as {open, end} in HHMM. */
		int[][] sections() {
			return isHK() ? new int[][] { { 930, 1200 }, { 1300, 1600 } } : new int[][] { { 930, 1130 }, { 1300, 1500 } };
		}

		/** The minutes of the day: the first section from its open, the others from a minute after. */
		List<Integer> minutes() {
			List<Integer> r = new ArrayList<Integer>();
			int[][] s = sections();
			for (int i = 0; i < s.length; i++) {
				for (int t = i == 0 ? s[i][0] : addMinutes(s[i][0], 1); t <= s[i][1]; t = addMinutes(t, 1)) {
					r.add(t);
				}
			}
			return r;
		}

		/** Per minute of the day: {time, price, total volume, average price, minute high, minute low}. */
		List<int[]> minuteLine() {
			List<int[]> r = new ArrayList<int[]>();
			int k = 0;
			int price = prevClose;
			long vol = 0;
			double amount = 0;
			for (int t : minutes()) {
				int hi = Integer.MIN_VALUE, lo = Integer.MAX_VALUE;
				for (; k < ticks.size() && ticks.get(k).time <= t; k++) {
					Tick tk = ticks.get(k);
					price = tk.price;
					vol += tk.volume;
					amount += (double) tk.price * tk.volume;
					hi = Math.max(hi, price);
					lo = Math.min(lo, price);
				}
				if (hi == Integer.MIN_VALUE) {
					hi = lo = price;
				}
				int avg = vol == 0 ? price : (int) Math.round(amount / vol);
				r.add(new int[] { t, price, (int) vol, avg, hi, lo });
			}
			return r;
		}

		int last() {
			return ticks.isEmpty() ? prevClose : ticks.get(ticks.size() - 1).price;
		}

		int open() {
			return ticks.isEmpty() ? prevClose : ticks.get(0).price;
		}

		int high() {
			int h = open();
			for (Tick t : ticks) {
				h = Math.max(h, t.price);
			}
			return h;
		}

		int low() {
			int l = open();
			for (Tick t : ticks) {
				l = Math.min(l, t.price);
			}
			return l;
		}

		long volume() {
			long v = 0;
			for (Tick t : ticks) {
				v += t.volume;
			}
			return v;
		}

		/** Turnover in yuan. */
		long amount() {
			double a = 0;
			for (Tick t : ticks) {
				a += (double) t.price * t.volume;
			}
			return Math.round(a / pow10(decimals));
		}

		/** Volume of ticks below the tick before (sold into the bids). */
		long innerVolume() {
			long v = 0;
			int before = prevClose;
			for (Tick t : ticks) {
				if (t.price < before) {
					v += t.volume;
				}
				before = t.price;
			}
			return v;
		}

		/** Turnover in yuan of ticks up (inflow, sign 1) or down (sign -1), of ticks of at least minVol. */
		long flow(int sign, long minVol, long maxVol) {
			double a = 0;
			int before = prevClose;
			for (Tick t : ticks) {
				if (Integer.signum(t.price - before) == sign && t.volume >= minVol && t.volume < maxVol) {
					a += (double) t.price * t.volume;
				}
				before = t.price;
			}
			return Math.round(a / pow10(decimals));
		}

		/** Today's bar, dated date. */
		Bar today(int date) {
			Bar b = new Bar();
			b.date = date;
			b.open = open();
			b.high = high();
			b.low = low();
			b.close = last();
			b.volume = volume();
			b.amount = amount();
			return b;
		}

		int tickSize() {
			return decimals >= 3 ? (int) pow10(decimals - 2) : 1;
		}
	}

	final Map<String, Security> securities = new LinkedHashMap<String, Security>();
	/** The margin market tree: root, then group, then {market name, list type}. */
	final Map<String, Map<String, List<String[]>>> tree = new LinkedHashMap<String, Map<String, List<String[]>>>();

	static long pow10(int n) {
		long r = 1;
		for (int i = 0; i < n; i++) {
			r *= 10;
		}
		return r;
	}

	static int addMinutes(int hhmm, int minutes) {
		int m = hhmm / 100 * 60 + hhmm % 100 + minutes;
		return m / 60 * 100 + m % 60;
	}

	/** The weekday that many weekdays before today, as yyyymmdd. */
	static int tradingDay(int daysBefore) {
		LocalDate d = LocalDate.now();
		for (int i = 0; i < daysBefore;) {
			d = d.minusDays(1);
			if (d.getDayOfWeek().getValue() <= 5) {
				i++;
			}
		}
		return ymd(d);
	}

	/** A day as yyyymmdd. */
	static int ymd(LocalDate d) {
		return d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
	}

	static int parsePrice(String s, int decimals) {
		return (int) Math.round(Double.parseDouble(s) * pow10(decimals));
	}

	/**
	 * Lines: "S|code|name|pinyin|type|decimals|volUnit|prevClose|floatShares|lists" (lists left out for a security in none),
	 * "T|code|HHMM price volume ..." (ticks in time order), "K|code|days open high low close
	 * volume ..." (bars of the trading day that many weekdays before today, oldest first), "M|sector|codes ..." (a sector's or fund's members), "R|fund|date shares subscribed redeemed
	 * holders institutions" (a fund's reports), "G|root|group|name|list type" (the margin market
	 * tree); # starts a comment.
	 */
	static Market load(File file) throws IOException {
		Market m = new Market();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\|");
				if (f[0].equals("S")) {
					Security s = new Security();
					s.code = f[1];
					s.name = f[2];
					s.pinyin = f[3];
					s.type = Integer.parseInt(f[4]);
					s.decimals = Integer.parseInt(f[5]);
					s.volUnit = Integer.parseInt(f[6]);
					s.prevClose = parsePrice(f[7], s.decimals);
					s.floatShares = Long.parseLong(f[8]);
					String[] l = f.length > 9 ? f[9].split(",") : new String[0];
					s.lists = new int[l.length];
					for (int i = 0; i < l.length; i++) {
						s.lists[i] = Integer.parseInt(l[i].trim());
					}
					m.securities.put(s.code, s);
					continue;
				}
				if (f[0].equals("G")) {
					Map<String, List<String[]>> groups = m.tree.get(f[1]);
					if (groups == null) {
						groups = new LinkedHashMap<String, List<String[]>>();
						m.tree.put(f[1], groups);
					}
					if (!groups.containsKey(f[2])) {
						groups.put(f[2], new ArrayList<String[]>());
					}
					groups.get(f[2]).add(new String[] { f[3], f[4] });
					continue;
				}
				Security s = m.securities.get(f[1]);
				String[] v = f[2].trim().split("\\s+");
				if (f[0].equals("T")) {
					for (int i = 0; i + 2 < v.length; i += 3) {
						Tick t = new Tick();
						t.time = Integer.parseInt(v[i]);
						t.price = parsePrice(v[i + 1], s.decimals);
						t.volume = Integer.parseInt(v[i + 2]);
						s.ticks.add(t);
					}
				} else if (f[0].equals("K")) {
					for (int i = 0; i + 5 < v.length; i += 6) {
						Bar b = new Bar();
						b.date = tradingDay(Integer.parseInt(v[i]));
						b.open = parsePrice(v[i + 1], s.decimals);
						b.high = parsePrice(v[i + 2], s.decimals);
						b.low = parsePrice(v[i + 3], s.decimals);
						b.close = parsePrice(v[i + 4], s.decimals);
						b.volume = Long.parseLong(v[i + 5]);
						b.amount = Math.round((b.open + b.close) / 2.0 * b.volume / pow10(s.decimals));
						s.history.add(b);
					}
				} else if (f[0].equals("R")) {
					int[] r = new int[v.length];
					for (int i = 0; i < v.length; i++) {
						r[i] = Integer.parseInt(v[i]);
					}
					s.reports.add(r);
				} else if (f[0].equals("M")) {
					for (String c : v) {
						s.members.add(c);
					}
				}
			}
		} finally {
			in.close();
		}
		return m;
	}
}
