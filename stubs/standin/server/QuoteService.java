package standin.server;

import cn.ixrira.data.zip.StructRequest;
import cn.ixrira.data.zip.StructResponse;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The stand-in's quote server: reads the framed requests that QuotePackageImpl.toByteArray
 * writes ('{', then per struct its type, flag byte, reserved byte, length and body, ':' between
 * structs, '}') and answers each struct it knows in the frame that QuotePackageImpl.readData
 * reads ('{', type, flag word, length, body, ':' between, '}'). A struct asked for with flag 2
 * (minute, K-line) is answered packed in the code of cn.ixrira.data.zip.CSimpleBitStream.
 */
class QuoteService {

	static final byte START_FLAG = '{';
	static final byte OTHER_FLAG = ':';
	static final byte END_FLAG = '}';

	private final Market mMarket;

	QuoteService(Market market) {
		mMarket = market;
	}

	byte[] answer(byte[] request) {
		StructResponse in = new StructResponse(request);
		in.readByte();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean first = true;
		while (true) {
			int type = in.readShort() & 0xFFFF;
			int flag = in.readByte();
			in.readByte();
			byte[] body;
			try {
				body = in.readByteArray(0);
			} catch (Exception e) {
				break;
			}
			StructRequest ans = answerStruct(type, flag == 2, new StructResponse(body));
			if (ans != null) {
				byte[] b = ans.getBytes();
				out.write(first ? START_FLAG : OTHER_FLAG);
				first = false;
				out.write(type & 0xFF);
				out.write(type >>> 8);
				int dataFlag = flag == 2 ? 2 : 0;
				out.write(dataFlag);
				out.write(0);
				out.write(b.length & 0xFF);
				out.write((b.length >>> 8) & 0xFF);
				out.write(b, 0, b.length);
			} else {
				StandInServer.log("quote type " + type + " not served");
			}
			if (in.readByte() != OTHER_FLAG) {
				break;
			}
		}
		out.write(END_FLAG);
		return out.toByteArray();
	}

	private StructRequest answerStruct(int type, boolean packed, StructResponse in) {
		switch (type) {
		case 1000:
			return init(in);
		case 2939:
			return staticData(in.readString());
		case 2940:
			return dynamicData(in.readString());
		case 2942:
			return minute(in.readString(), in.readShort(), packed);
		case 2943:
			return search(in.readString());
		case 2944:
			return kline(in.readString(), in.readByte(), in.readInt(), in.readShort(), packed);
		case 2955:
			return list(in);
		default:
			return null;
		}
	}

	// ---- the numbers the answers share ----

	static int today() {
		LocalDate d = LocalDate.now();
		return d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
	}

	/** Big numbers as TechUtils.parseLong reads them: the top two bits count 4-bit shifts. */
	static int packLong(long v) {
		int shift = 0;
		while (v >= (1L << 30) && shift < 3) {
			v >>= 4;
			shift++;
		}
		return (shift << 30) | (int) v;
	}

	/** Change ratio in 1/10000. */
	static int ratio(long now, long before) {
		return before == 0 ? 0 : (int) ((now - before) * 10000 / before);
	}

	private static int limit(Market.Security s, int sign) {
		if (s.type == 0 || s.isHK()) {
			return 0;
		}
		return (int) Math.round(s.prevClose * (1 + sign * 0.1));
	}

	/** Five sell levels (sell 5 first) then five buy levels, each {price, volume}. */
	private static int[][] orderBook(Market.Security s) {
		int[][] book = new int[10][2];
		int last = s.last();
		int size = s.tickSize();
		long avg = s.ticks.isEmpty() ? s.volUnit : s.volume() / s.ticks.size();
		for (int i = 0; i < 5; i++) {
			int vol = (int) Math.max(s.volUnit, avg * (5 - i) / 5 / s.volUnit * s.volUnit);
			book[4 - i] = new int[] { last + (i + 1) * size, vol };
			book[5 + i] = new int[] { last - i * size, vol + s.volUnit };
		}
		return book;
	}

	private static int lb(Market.Security s) {
		if (s.history.isEmpty() || s.volume() == 0) {
			return 100;
		}
		long sum = 0;
		for (Market.Bar b : s.history) {
			sum += b.volume;
		}
		return (int) (s.volume() * 100 * s.history.size() / Math.max(1, sum));
	}

	private static int zhangSu(Market.Security s) {
		List<int[]> line = s.minuteLine();
		int n = line.size();
		return n < 6 ? 0 : ratio(line.get(n - 1)[1], line.get(n - 6)[1]);
	}

	private static int wb(Market.Security s) {
		if (s.type == 0) {
			return 0;
		}
		int[][] book = orderBook(s);
		long buy = 0, sell = 0;
		for (int i = 0; i < 5; i++) {
			sell += book[i][1];
			buy += book[5 + i][1];
		}
		return (int) ((buy - sell) * 10000 / Math.max(1, buy + sell));
	}

	// ---- answers ----

	/** 1000: the addresses and switches the app reads after its quote login. */
	private StructRequest init(StructResponse in) {
		String version = in.readString();
		StandInServer.log("quote login from version " + version);
		StructRequest out = new StructRequest();
		out.writeStrings(new String[] { "127.0.0.1:" + StandInServer.DEFAULT_PORT });
		out.writeStrings(new String[0]);
		out.writeString("");
		out.writeString("");
		out.writeString("");
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(0);
		out.writeShort(0);
		return out;
	}

	/** 2939: name, type, decimals, volume unit, previous close, limits and shares. */
	private StructRequest staticData(String code) {
		StructRequest out = new StructRequest();
		Market.Security s = mMarket.securities.get(code);
		if (s == null) {
			out.writeString("");
			return out;
		}
		out.writeString(s.code);
		out.writeString(s.name);
		out.writeByte(s.type);
		out.writeByte(s.decimals);
		out.writeShort(s.volUnit);
		out.writeInt(s.prevClose);
		out.writeInt(limit(s, 1));
		out.writeInt(limit(s, -1));
		out.writeInt(packLong(s.floatShares));
		out.writeInt(packLong(s.floatShares));
		out.writeByte(0);
		return out;
	}

	/** 2940: the snapshot and, for all but indices, five levels a side. */
	private StructRequest dynamicData(String code) {
		Market.Security s = mMarket.securities.get(code);
		if (s == null) {
			return null;
		}
		StructRequest out = new StructRequest();
		out.writeByte(0);
		out.writeInt(s.last());
		out.writeInt(s.open());
		out.writeInt(s.high());
		out.writeInt(s.low());
		out.writeInt(packLong(s.volume()));
		out.writeInt(packLong(s.amount()));
		out.writeInt(packLong(s.innerVolume()));
		out.writeInt(s.ticks.isEmpty() ? 0 : s.ticks.get(s.ticks.size() - 1).volume);
		List<int[]> line = s.minuteLine();
		out.writeInt(line.get(line.size() - 1)[3]);
		out.writeShort(lb(s));
		if (s.type == 0) {
			out.writeShort(0);
		} else {
			int[][] book = orderBook(s);
			out.writeShort(book.length);
			for (int[] level : book) {
				out.writeInt(level[0]);
				out.writeInt(level[1]);
			}
		}
		return out;
	}

	/** 2942: the minute line from index start on. */
	private StructRequest minute(String code, int start, boolean packed) {
		Market.Security s = mMarket.securities.get(code);
		if (s == null) {
			return null;
		}
		List<int[]> line = s.minuteLine();
		start = Math.max(0, Math.min(start, line.size()));
		List<int[]> part = line.subList(start, line.size());
		StructRequest out = new StructRequest();
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(0);
		out.writeShort(line.size());
		if (!packed) {
			out.writeShort(part.size());
			for (int[] m : part) {
				out.writeInt(m[0]);
				out.writeInt(m[1]);
				out.writeInt(m[2]);
				out.writeInt(m[3]);
			}
			return out;
		}
		int[][] sections = s.sections();
		BitWriter bits = new BitWriter();
		int time = Market.addMinutes(sections[0][0], -1);
		int[] last = new int[4];
		for (int[] m : part) {
			bits.code(m[0], Market.addMinutes(time, 1));
			bits.code(m[1], last[1]);
			bits.code(m[2], last[2]);
			bits.code(m[3], last[3]);
			time = m[0];
			last = m;
		}
		byte[] packedBits = bits.toByteArray();
		out.writeShort(packedBits.length);
		out.writeShort(part.size());
		out.writeByte(1);
		out.writeByte(1);
		out.writeShort(sections.length);
		out.writeShort(s.isHK() ? 2 : 0);
		for (int[] sec : sections) {
			out.writeShort(sec[0]);
			out.writeShort(sec[1]);
		}
		out.writeByteArray(packedBits);
		return out;
	}

	/** 2943: goods whose code (with or without its market) or pinyin starts with the key. */
	private StructRequest search(String key) {
		key = key.trim().toUpperCase();
		List<Market.Security> found = new ArrayList<Market.Security>();
		for (Market.Security s : mMarket.securities.values()) {
			if (key.length() > 0 && (s.code.startsWith(key) || s.code.substring(2).startsWith(key)
					|| s.pinyin.startsWith(key))) {
				found.add(s);
			}
		}
		StructRequest out = new StructRequest();
		out.writeShort(found.size());
		for (Market.Security s : found) {
			out.writeString(s.code);
			out.writeString(s.name);
			out.writeByte(s.type);
		}
		return out;
	}

	/** 2944: the last count bars of the period (1-6 minute bars, 7 days, 8 weeks, 9 months and up). */
	private StructRequest kline(String code, int period, int end, int count, boolean packed) {
		Market.Security s = mMarket.securities.get(code);
		if (s == null) {
			return null;
		}
		List<Market.Bar> bars = period >= 1 && period <= 6 ? minuteBars(s, new int[] { 1, 5, 15, 30, 60, 240 }[period - 1])
				: dayBars(s, period);
		if (bars.size() > count) {
			bars = bars.subList(bars.size() - count, bars.size());
		}
		StructRequest out = new StructRequest();
		out.writeByte(0);
		if (packed) {
			out.writeByte(period);
		}
		out.writeShort(bars.size());
		BitWriter bits = new BitWriter();
		Market.Bar last = new Market.Bar();
		for (Market.Bar b : bars) {
			int vol = packLong(b.volume), amount = packLong(b.amount);
			if (packed) {
				bits.code(b.date, last.date);
				bits.code(b.open, last.close);
				bits.code(b.high, b.open);
				bits.code(b.low, b.open);
				bits.code(b.close, b.open);
				bits.code(vol, packLong(last.volume));
				bits.code(amount, packLong(last.amount));
			} else {
				out.writeInt(b.date);
				out.writeInt(b.open);
				out.writeInt(b.high);
				out.writeInt(b.low);
				out.writeInt(b.close);
				out.writeInt(vol);
				out.writeInt(amount);
			}
			last = b;
		}
		if (packed) {
			out.writeByteArray(bits.toByteArray());
		}
		return out;
	}

	private static List<Market.Bar> minuteBars(Market.Security s, int minutes) {
		List<Market.Bar> bars = new ArrayList<Market.Bar>();
		int day = today() % 100;
		Market.Bar bar = null;
		int before = s.open();
		int volBefore = 0;
		List<int[]> line = s.minuteLine();
		for (int i = 0; i < line.size(); i++) {
			int[] m = line.get(i);
			if (bar == null) {
				bar = new Market.Bar();
				bar.open = before;
				bar.high = bar.low = before;
			}
			bar.high = Math.max(bar.high, m[4]);
			bar.low = Math.min(bar.low, m[5]);
			bar.close = m[1];
			if ((i + 1) % minutes == 0 || i == line.size() - 1) {
				bar.date = m[0] % 100 | (m[0] / 100) << 6 | day << 11;
				bar.volume = m[2] - volBefore;
				bar.amount = Math.round((double) bar.volume * bar.close / Market.pow10(s.decimals));
				volBefore = m[2];
				before = bar.close;
				bars.add(bar);
				bar = null;
			}
		}
		return bars;
	}

	private static List<Market.Bar> dayBars(Market.Security s, int period) {
		List<Market.Bar> days = new ArrayList<Market.Bar>(s.history);
		days.add(s.today(today()));
		if (period <= 7) {
			return days;
		}
		List<Market.Bar> bars = new ArrayList<Market.Bar>();
		Market.Bar bar = null;
		int key = -1;
		for (Market.Bar d : days) {
			LocalDate date = LocalDate.of(d.date / 10000, d.date / 100 % 100, d.date % 100);
			int k = period == 8 ? (int) (date.toEpochDay() + 3) / 7
					: date.getYear() * 12 + (date.getMonthValue() - 1) / new int[] { 1, 3, 6, 12 }[Math.min(period, 12) - 9];
			if (bar == null || k != key) {
				bar = new Market.Bar();
				bar.open = d.open;
				bar.high = d.high;
				bar.low = d.low;
				bars.add(bar);
				key = k;
			}
			bar.date = d.date;
			bar.high = Math.max(bar.high, d.high);
			bar.low = Math.min(bar.low, d.low);
			bar.close = d.close;
			bar.volume += d.volume;
			bar.amount += d.amount;
		}
		return bars;
	}

	/** 2955: the goods of a list type, or the codes sent, ranked, sorted and paged. */
	private StructRequest list(StructResponse in) {
		int listType = in.readShort();
		int flag = in.readShort() & 0xFFFF;
		List<Market.Security> goods = new ArrayList<Market.Security>();
		int start = 0, count;
		if (listType == 107 || listType == 106) {
			for (String code : in.readStrings()) {
				Market.Security s = mMarket.securities.get(code);
				if (s != null) {
					goods.add(s);
				}
			}
			count = goods.size();
		} else {
			final int rank = in.readByte() & 0xFF;
			int sort = in.readByte();
			start = in.readShort();
			count = in.readShort();
			for (Market.Security s : mMarket.securities.values()) {
				if (s.inList(listType)) {
					goods.add(s);
				}
			}
			if (rank != 0 && sort != -1) {
				Comparator<Market.Security> byKey = new Comparator<Market.Security>() {
					@Override
					public int compare(Market.Security a, Market.Security b) {
						return rank == 9 ? a.code.compareTo(b.code) : Long.compare(rankKey(a, rank), rankKey(b, rank));
					}
				};
				Collections.sort(goods, sort == 0 ? Collections.reverseOrder(byKey) : byKey);
			}
		}
		int total = goods.size();
		List<Market.Security> page = goods.subList(Math.min(start, total), Math.min(total, start + Math.max(0, count)));

		StructRequest out = new StructRequest();
		out.writeShort(listType);
		out.writeShort(flag);
		out.writeShort(total);
		out.writeShort(page.size());
		for (Market.Security s : page) {
			out.writeString(s.code);
			out.writeString(s.name);
			out.writeByte(s.decimals);
			out.writeByte(s.type);
			out.writeInt(s.prevClose);
			out.writeInt(s.open());
			out.writeInt(s.last());
			out.writeInt(s.high());
			out.writeInt(s.low());
			out.writeInt(packLong(s.amount()));
			if (listType == 105) {
				out.writeShort(s.members.size());
			}
			if ((flag & 1) != 0) {
				out.writeShort(s.volUnit);
				out.writeInt(packLong(s.volume()));
			}
			if ((flag & 2) != 0) {
				out.writeInt(packLong(s.innerVolume()));
			}
			if ((flag & 4) != 0) {
				out.writeInt(s.ticks.isEmpty() ? 0 : s.ticks.get(s.ticks.size() - 1).volume);
			}
			if ((flag & 8) != 0) {
				out.writeShort(lb(s));
			}
			if ((flag & 0x10) != 0) {
				out.writeShort((int) rankKey(s, 0x15));
			}
			if ((flag & 0x20) != 0) {
				out.writeShort(zhangSu(s));
			}
			if ((flag & 0x40) != 0) {
				out.writeShort(wb(s));
			}
			if ((flag & 0x80) != 0) {
				out.writeByte(0);
			}
			if ((flag & 0x100) != 0) {
				out.writeInt(0);
				out.writeInt(0);
			}
			if ((flag & 0x1000) != 0) {
				// inflow and outflow, then the same for big (10000 and more), middle and small ticks
				out.writeInt(packLong(s.flow(1, 0, Long.MAX_VALUE)));
				out.writeInt(packLong(s.flow(-1, 0, Long.MAX_VALUE)));
				out.writeInt(packLong(s.flow(1, 10000, Long.MAX_VALUE)));
				out.writeInt(packLong(s.flow(-1, 10000, Long.MAX_VALUE)));
				out.writeInt(packLong(s.flow(1, 1000, 10000)));
				out.writeInt(packLong(s.flow(-1, 1000, 10000)));
				out.writeInt(packLong(s.flow(1, 0, 1000)));
				out.writeInt(packLong(s.flow(-1, 0, 1000)));
			}
			if ((flag & 0x2000) != 0) {
				out.writeInt(0);
				out.writeInt(s.prevClose);
				out.writeInt(0);
				out.writeInt(s.last());
			}
			if ((flag & 0x8000) != 0) {
				out.writeByte(0);
			}
		}
		return out;
	}

	/** The number a rank type sorts by. */
	static long rankKey(Market.Security s, int rank) {
		switch (rank) {
		case 0x02:
			return s.volume();
		case 0x03:
			return s.amount();
		case 0x04:
			return s.last();
		case 0x11:
			return s.flow(1, 0, Long.MAX_VALUE) - s.flow(-1, 0, Long.MAX_VALUE);
		case 0x14:
			return lb(s);
		case 0x15:
			return s.floatShares == 0 ? 0 : s.volume() * 10000 / s.floatShares;
		case 0x16:
			return (s.high() - s.low()) * 10000L / Math.max(1, s.prevClose);
		case 0x19:
			return zhangSu(s);
		case 0x1A:
			return wb(s);
		case 0x1B:
			return s.flow(1, 0, Long.MAX_VALUE);
		case 0x1C:
			return s.flow(-1, 0, Long.MAX_VALUE);
		default:
			return ratio(s.last(), s.prevClose);
		}
	}

	/**
	 * Writes numbers in CSimpleBitStream's code: each taken against a base, as 00 (same), 01 and
	 * 6 bits, 10 and 12 bits, 110 and 20 bits (difference plus the bias), or 111 and the 32 bits.
	 */
	static class BitWriter {
		private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
		private int mBuf, mCount;

		void put(long v, int nBits) {
			for (int i = nBits - 1; i >= 0; i--) {
				mBuf = (mBuf << 1) | (int) ((v >>> i) & 1);
				if (++mCount == 8) {
					mOut.write(mBuf);
					mBuf = mCount = 0;
				}
			}
		}

		void code(int value, int base) {
			long d = (long) value - base;
			if (d == 0) {
				put(0, 2);
			} else if (d >= -32 && d < 32) {
				put(1, 2);
				put(d + 32, 6);
			} else if (d >= -2048 && d < 2048) {
				put(2, 2);
				put(d + 2048, 12);
			} else if (d >= -(1 << 19) && d < (1 << 19)) {
				put(6, 3);
				put(d + (1 << 19), 20);
			} else {
				put(7, 3);
				put(value & 0xFFFFFFFFL, 32);
			}
		}

		byte[] toByteArray() {
			if (mCount > 0) {
				put(0, 8 - mCount);
			}
			return mOut.toByteArray();
		}
	}
}
