package standin.server;

import cn.ixrira.data.zip.StructRequest;
import cn.ixrira.data.zip.StructResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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
	/** This server's own address, host:port. */
	private final String mAddress;
	/** The news of a watchlist's stocks (3005). */
	private final OptionalNewsFeed mOptionalNews;

	QuoteService(Market market, String address, OptionalNewsFeed optionalNews) {
		mMarket = market;
		mAddress = address;
		mOptionalNews = optionalNews;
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
		case 2941:
			return ticks(in.readString(), in.readInt(), in.readShort());
		case 2206:
			return indexCounts(in.readString());
		case 2965:
			return indexCountLine(in.readString());
		case 2957:
			return minuteMine(in.readString());
		case 2929:
			return contributions(new String(new byte[] { in.readByte(), in.readByte() }), in.readByte(), in.readShort(), in.readShort());
		case 2930:
			return bigOrders(in.readString());
		case 2931:
			return bigOrderShares(in.readString());
		case 2938:
			int marketId = in.readShort();
			in.readByte();
			in.readByte();
			return marginList(marketId, in.readShort(), in.readShort());
		case 2331:
			in.readShort();
			int start = in.readShort(), count = in.readShort();
			in.readByte();
			in.readByte();
			return fundList(in.readByte(), start, count);
		case 2918:
		case 2919:
		case 2920:
		case 2928:
		case 2933:
			return dayIndicator(type, in.readString(), in.readInt(), in.readShort(), packed);
		case 2958: {
			// no splits or dividends in the market file: no entries
			StructRequest none = new StructRequest();
			none.writeShort(0);
			return none;
		}
		case 2922:
		case 2923:
		case 2924:
			return minuteFlows(type, in.readString());
		case 2973:
			return techAnalysis(in.readShort(), in.readString());
		case 2315:
			return fundInfo(in.readString());
		case 2311:
		case 2316:
			return fundTrend(in.readString(), type == 2316);
		case 2312:
			return fundPositions(in.readString());
		case 2313:
		case 2314:
			return fundReports(in.readString(), type == 2314);
		case 2981:
			return marginTree();
		case 2984:
			return sectors(in.readByte(), in.readByte(), in.readByte(), in.readShort(), in.readShort());
		case 3005:
			return optionalNews(in);
		default:
			return null;
		}
	}

	// ---- the numbers the answers share ----

	static int today() {
		return Market.tradingDay(0);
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

	static int limit(Market.Security s, int sign) {
		if (s.type == 0 || s.isHK()) {
			return 0;
		}
		return (int) Math.round(s.prevClose * (1 + sign * 0.1));
	}

	/** Five sell levels (sell 5 first) then five buy levels, each {price, volume}. */
	static int[][] orderBook(Market.Security s) {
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

	/** 3005: a page of the news of the watchlist's codes that the request's JSON names. */
	private StructRequest optionalNews(StructResponse in) {
		in.readByte();
		StructRequest out = new StructRequest();
		try {
			out.writeByteArray(mOptionalNews.list(new String(in.getOthers(), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			StandInServer.log("quote 3005: " + e);
			return null;
		}
		return out;
	}

	/** 1000: the addresses (this server's) and switches the app reads after its quote login. */
	private StructRequest init(StructResponse in) {
		String version = in.readString();
		StandInServer.log("quote login from version " + version);
		StructRequest out = new StructRequest();
		out.writeStrings(new String[] { mAddress });
		out.writeStrings(new String[] { mAddress });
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

	/**
	 * The security of a code; a goods of the HGT market (HH, whose bid/ask the HGT pages ask for
	 * through MMPUtils) is the Hong Kong stock of its code.
	 */
	private Market.Security security(String code) {
		return mMarket.securities.get(code.startsWith("HH") ? "HK" + code.substring(2) : code);
	}

	/** 2939: name, type, decimals, volume unit, previous close, limits and shares. */
	private StructRequest staticData(String code) {
		StructRequest out = new StructRequest();
		Market.Security s = security(code);
		if (s == null) {
			out.writeString("");
			return out;
		}
		out.writeString(code);
		out.writeString(s.name);
		out.writeByte(s.type);
		out.writeByte(s.decimals);
		out.writeShort(s.volUnit);
		out.writeInt(s.prevClose);
		out.writeInt(limit(s, 1));
		out.writeInt(limit(s, -1));
		// floating and total shares in lots (volUnit shares), as Goods.getLTPAmount and getHSL take them, unpacked
		out.writeInt((int) (s.floatShares / s.volUnit));
		out.writeInt((int) (s.floatShares / s.volUnit));
		out.writeByte(0);
		return out;
	}

	/** 2940: the snapshot and, for all but indices, five levels a side. */
	private StructRequest dynamicData(String code) {
		Market.Security s = security(code);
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
		out.writeInt(packLong(s.amount() / 10000)); // in 10000 yuan, as Goods.getAmount shows it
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
			int vol = packLong(b.volume), amount = packLong(b.amount / 10000); // amount in 10000 yuan
			if (packed) {
				bits.code(b.date, last.date);
				bits.code(b.open, last.close);
				bits.code(b.high, b.open);
				bits.code(b.low, b.open);
				bits.code(b.close, b.open);
				bits.code(vol, packLong(last.volume));
				bits.code(amount, packLong(last.amount / 10000));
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
				} else if (s.inList(105) && sectorId(s) == listType) {
					goods.addAll(constituents(s));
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
			out.writeInt(wan(s.amount()));
			if (listType == 105) {
				out.writeShort(sectorId(s));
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
				// inflow and outflow, then the same for big (10000 and more), middle and small ticks, in 10000 yuan
				out.writeInt(wan(s.flow(1, 0, Long.MAX_VALUE)));
				out.writeInt(wan(s.flow(-1, 0, Long.MAX_VALUE)));
				out.writeInt(wan(s.flow(1, 10000, Long.MAX_VALUE)));
				out.writeInt(wan(s.flow(-1, 10000, Long.MAX_VALUE)));
				out.writeInt(wan(s.flow(1, 1000, 10000)));
				out.writeInt(wan(s.flow(-1, 1000, 10000)));
				out.writeInt(wan(s.flow(1, 0, 1000)));
				out.writeInt(wan(s.flow(-1, 0, 1000)));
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

	/** Yuan in the lists' unit, 10000 yuan (Goods.getAmount, HSListPage.formatNumString2). */
	private static int wan(long yuan) {
		return (int) Math.round(yuan / 10000.0);
	}

	/** 2941: count trades from position start, newest first (position 0 is the last trade). */
	private StructRequest ticks(String code, int start, int count) {
		Market.Security s = mMarket.securities.get(code);
		if (s == null) {
			return null;
		}
		int total = s.ticks.size();
		start = Math.max(0, Math.min(start, total - 1));
		int n = Math.max(0, Math.min(count, total - start));
		StructRequest out = new StructRequest();
		out.writeByte(0);
		out.writeInt(start);
		out.writeShort(n);
		for (int i = total - 1 - start; i > total - 1 - start - n; i--) {
			Market.Tick t = s.ticks.get(i);
			int before = i == 0 ? s.prevClose : s.ticks.get(i - 1).price;
			out.writeInt(t.time);
			// the top bit marks a trade at or above the one before
			out.writeInt(t.price >= before ? t.price | 0x80000000 : t.price);
			out.writeInt(t.volume);
		}
		return out;
	}

	/** The stocks an index counts: the stocks of its exchange, or a sector's or fund's members. */
	private List<Market.Security> constituents(Market.Security index) {
		List<Market.Security> r = new ArrayList<Market.Security>();
		for (Market.Security s : mMarket.securities.values()) {
			if (index.members.isEmpty() ? s.type == 1 && s.code.startsWith(index.code.substring(0, 2))
					: index.members.contains(s.code)) {
				r.add(s);
			}
		}
		return r;
	}

	/**
	 * 2206: rising, unchanged and falling stocks of an index, its average prices and its stocks'
	 * floating and total value (both their floating shares at their prices; the market file holds
	 * no other count) in 100 million yuan, as Goods.getLTPAmount and getZGBAmount show an index's.
	 */
	private StructRequest indexCounts(String code) {
		Market.Security index = mMarket.securities.get(code);
		if (index == null) {
			return null;
		}
		int rise = 0, equal = 0, fall = 0;
		double value = 0;
		for (Market.Security s : constituents(index)) {
			int d = Integer.signum(s.last() - s.prevClose);
			rise += d > 0 ? 1 : 0;
			equal += d == 0 ? 1 : 0;
			fall += d < 0 ? 1 : 0;
			value += (double) s.floatShares * s.last() / Market.pow10(s.decimals);
		}
		List<int[]> line = index.minuteLine();
		long sum = 0;
		for (int[] m : line) {
			sum += m[1];
		}
		StructRequest out = new StructRequest();
		out.writeShort(rise);
		out.writeShort(equal);
		out.writeShort(fall);
		out.writeInt((int) (sum / line.size()));
		out.writeInt(line.get(line.size() - 1)[3]);
		out.writeInt((int) Math.round(value / 1e8));
		out.writeInt((int) Math.round(value / 1e8));
		return out;
	}

	/** 2965: per minute, (rising - falling) * 100 / all of an index's stocks, as signed bytes. */
	private StructRequest indexCountLine(String code) {
		Market.Security index = mMarket.securities.get(code);
		if (index == null) {
			return null;
		}
		List<Market.Security> stocks = constituents(index);
		List<List<int[]>> lines = new ArrayList<List<int[]>>();
		for (Market.Security s : stocks) {
			lines.add(s.minuteLine());
		}
		int n = index.minuteLine().size();
		StructRequest out = new StructRequest();
		out.writeShort(n);
		for (int i = 0; i < n; i++) {
			int d = 0;
			for (int k = 0; k < stocks.size(); k++) {
				List<int[]> l = lines.get(k);
				d += Integer.signum(l.get(Math.min(i, l.size() - 1))[1] - stocks.get(k).prevClose);
			}
			out.writeByte(stocks.isEmpty() ? 0 : d * 100 / stocks.size());
		}
		return out;
	}

	static int sectorId(Market.Security s) {
		return 1000 + Integer.parseInt(s.code.substring(2));
	}

	/** 2984: the sectors ranked by change, each with its leading (or lagging) member. */
	private StructRequest sectors(int rank, int sectorSort, int stockSort, int start, int count) {
		List<Market.Security> sectors = new ArrayList<Market.Security>();
		for (Market.Security s : mMarket.securities.values()) {
			if (s.inList(105)) {
				sectors.add(s);
			}
		}
		Comparator<Market.Security> byChange = new Comparator<Market.Security>() {
			@Override
			public int compare(Market.Security a, Market.Security b) {
				return Integer.compare(ratio(a.last(), a.prevClose), ratio(b.last(), b.prevClose));
			}
		};
		Collections.sort(sectors, sectorSort == 1 ? byChange : Collections.reverseOrder(byChange));
		int total = sectors.size();
		List<Market.Security> page = sectors.subList(Math.min(start, total), Math.min(total, start + Math.max(0, count)));
		StructRequest out = new StructRequest();
		out.writeShort(total);
		out.writeShort(page.size());
		for (Market.Security s : page) {
			out.writeString(s.code);
			out.writeString(s.name);
			out.writeByte(s.decimals);
			out.writeInt(s.last());
			out.writeInt(ratio(s.last(), s.prevClose));
			out.writeShort(sectorId(s));
			List<Market.Security> members = constituents(s);
			Collections.sort(members, stockSort == 1 ? byChange : Collections.reverseOrder(byChange));
			Market.Security lead = members.isEmpty() ? s : members.get(0);
			out.writeString(lead.code);
			out.writeString(lead.name);
			out.writeByte(lead.decimals);
			out.writeInt(lead.last());
			out.writeInt(ratio(lead.last(), lead.prevClose));
		}
		return out;
	}

	/** Tick volume classes: huge, big, middle and small orders. */
	static final long[] ORDER_CLASSES = { 30000, 15000, 5000, 0 };

	/** Turnover in yuan of trades {buy, sell} per class, a trade at or above the one before being a buy. */
	private static long[][] orderFlows(Market.Security s) {
		long[][] r = new long[ORDER_CLASSES.length][2];
		int before = s.prevClose;
		for (Market.Tick t : s.ticks) {
			int c = 0;
			while (t.volume < ORDER_CLASSES[c]) {
				c++;
			}
			r[c][t.price >= before ? 0 : 1] += Math.round((double) t.price * t.volume / Market.pow10(s.decimals));
			before = t.price;
		}
		return r;
	}

	/** 2930: sold and bought volume and value, trade count, shares, then buy and sell value per class. */
	private StructRequest bigOrders(String code) {
		Market.Security s = mMarket.securities.get(code);
		if (s == null) {
			return null;
		}
		long buyVol = 0, sellVol = 0, buy = 0, sell = 0;
		int before = s.prevClose;
		for (Market.Tick t : s.ticks) {
			long value = Math.round((double) t.price * t.volume / Market.pow10(s.decimals));
			if (t.price >= before) {
				buyVol += t.volume;
				buy += value;
			} else {
				sellVol += t.volume;
				sell += value;
			}
			before = t.price;
		}
		StructRequest out = new StructRequest();
		out.writeInt(packLong(sellVol));
		out.writeInt(packLong(sell));
		out.writeInt(packLong(buyVol));
		out.writeInt(packLong(buy));
		out.writeShort(s.ticks.size());
		out.writeInt(packLong(s.floatShares));
		for (long[] c : orderFlows(s)) {
			out.writeInt(packLong(c[0]));
			out.writeInt(packLong(c[1]));
		}
		return out;
	}

	/** 2931: the shares of the day's volume (1/10000) bought, then sold, in middle, big and huge orders. */
	private StructRequest bigOrderShares(String code) {
		Market.Security s = mMarket.securities.get(code);
		if (s == null) {
			return null;
		}
		long[][] vol = new long[ORDER_CLASSES.length][2];
		int before = s.prevClose;
		for (Market.Tick t : s.ticks) {
			int c = 0;
			while (t.volume < ORDER_CLASSES[c]) {
				c++;
			}
			vol[c][t.price >= before ? 0 : 1] += t.volume;
			before = t.price;
		}
		long total = Math.max(1, s.volume());
		StructRequest out = new StructRequest();
		for (int side = 0; side < 2; side++) {
			for (int c = 2; c >= 0; c--) {
				out.writeShort((int) (vol[c][side] * 10000 / total));
			}
		}
		return out;
	}

	/** 2929: the index's stocks with the points (1/100) each adds to it, sorted by them. */
	private StructRequest contributions(String market, int sort, int start, int count) {
		Market.Security index = null;
		for (Market.Security s : mMarket.securities.values()) {
			if (s.type == 0 && s.code.startsWith(market) && s.members.isEmpty()) {
				index = s;
				break;
			}
		}
		final List<Market.Security> stocks = index == null ? new ArrayList<Market.Security>() : constituents(index);
		double weightSum = 0;
		for (Market.Security s : stocks) {
			weightSum += (double) s.floatShares * s.prevClose / Market.pow10(s.decimals);
		}
		final java.util.Map<Market.Security, Integer> points = new java.util.HashMap<Market.Security, Integer>();
		for (Market.Security s : stocks) {
			double weight = (double) s.floatShares * s.prevClose / Market.pow10(s.decimals) / weightSum;
			points.put(s, (int) Math.round((double) index.prevClose * weight * (s.last() - s.prevClose) / s.prevClose));
		}
		Collections.sort(stocks, new Comparator<Market.Security>() {
			@Override
			public int compare(Market.Security a, Market.Security b) {
				return Integer.compare(points.get(b), points.get(a));
			}
		});
		if (sort != 1) {
			Collections.reverse(stocks);
		}
		List<Market.Security> page = stocks.subList(Math.min(start, stocks.size()), Math.min(stocks.size(), start + Math.max(0, count)));
		StructRequest out = new StructRequest();
		out.writeShort(page.size());
		for (Market.Security s : page) {
			out.writeString(s.code);
			out.writeString(s.name);
			out.writeInt(points.get(s));
			out.writeShort(ratio(s.last(), s.prevClose));
		}
		return out;
	}

	/** 2938: the goods of a list type with their prices, volume and settlement fields. */
	private StructRequest marginList(int listType, int start, int count) {
		List<Market.Security> goods = new ArrayList<Market.Security>();
		for (Market.Security s : mMarket.securities.values()) {
			if (s.inList(listType)) {
				goods.add(s);
			}
		}
		int total = goods.size();
		List<Market.Security> page = goods.subList(Math.min(start, total), Math.min(total, start + Math.max(0, count)));
		StructRequest out = new StructRequest();
		out.writeShort(total);
		out.writeShort(page.size());
		for (Market.Security s : page) {
			out.writeString(s.code);
			out.writeString(s.name);
			out.writeByte(s.decimals);
			out.writeShort(s.volUnit);
			out.writeInt(s.last());
			out.writeInt(s.prevClose);
			out.writeInt(packLong(s.volume()));
			out.writeInt(s.high());
			out.writeInt(s.low());
			out.writeInt(s.open());
			out.writeInt(packLong(s.amount()));
			out.writeInt(s.last());
			out.writeInt(s.prevClose);
			out.writeInt(0);
			out.writeInt(0);
		}
		return out;
	}

	/** 2331: the funds of a fund type (list 10000 + type) with unit values (1/10000) and growth rates. */
	private StructRequest fundList(int fundType, int start, int count) {
		List<Market.Security> funds = new ArrayList<Market.Security>();
		for (Market.Security s : mMarket.securities.values()) {
			if (s.inList(10000 + fundType)) {
				funds.add(s);
			}
		}
		int total = funds.size();
		List<Market.Security> page = funds.subList(Math.min(start, total), Math.min(total, start + Math.max(0, count)));
		StructRequest out = new StructRequest();
		out.writeByte(fundType);
		out.writeShort(total);
		out.writeShort(page.size());
		for (Market.Security s : page) {
			long scale = Market.pow10(4 - s.decimals);
			int value = (int) (s.last() * scale), lastValue = (int) (s.prevClose * scale);
			out.writeString(s.code);
			out.writeString(s.name);
			if (fundType == 5) {
				// ten-thousand-share income and seven-day yield, from the day's change
				out.writeInt(today());
				out.writeInt(value - lastValue);
				out.writeInt(ratio(s.last(), s.prevClose) * 365);
				out.writeInt(Market.tradingDay(1));
				out.writeInt(0);
				out.writeInt(0);
				continue;
			}
			out.writeInt(today());
			out.writeInt(value);
			out.writeInt(value);
			out.writeInt(Market.tradingDay(1));
			out.writeInt(lastValue);
			out.writeInt(lastValue);
			out.writeInt(ratio(s.last(), s.prevClose));
			for (int days : new int[] { 5, 21, 250 }) {
				Market.Bar b = s.history.isEmpty() ? null : s.history.get(Math.max(0, s.history.size() - days));
				out.writeInt(ratio(s.last(), b == null ? s.prevClose : b.close));
			}
		}
		return out;
	}

	/** Signed big numbers as StockTechPage.parseLongWithSign reads them. */
	static int packSigned(long v) {
		int shift = 0;
		while ((v >= (1L << 28) || v < -(1L << 28)) && shift < 3) {
			v >>= 4;
			shift++;
		}
		return (shift << 30) | (int) (v & 0x3FFFFFFF);
	}

	/** How far a day closed from its open, in its range: -1 to 1. */
	static double net(Market.Bar b) {
		return (double) (b.close - b.open) / Math.max(1, b.high - b.low);
	}

	/**
	 * The buy/sell point state of the last day of days: flags (bit 0 above the 5-day average, bit
	 * 1 up on the day, bit 2 a change of the first), the 5-day average (twice: the level to break
	 * either way), the day's low and high, and the change (1/10000).
	 */
	private static int[] bsPoint(List<Market.Bar> days, int i) {
		int[] ma = new int[2];
		for (int k = 0; k < 2; k++) {
			long sum = 0;
			int n = 0;
			for (int j = Math.max(0, i - k - 4); j <= i - k && j >= 0; j++, n++) {
				sum += days.get(j).close;
			}
			ma[k] = n == 0 ? 0 : (int) (sum / n);
		}
		Market.Bar d = days.get(i);
		int before = i > 0 ? days.get(i - 1).close : d.open;
		boolean above = d.close > ma[0];
		boolean wasAbove = i > 0 && days.get(i - 1).close > ma[1];
		int flags = (above ? 1 : 0) | (d.close > before ? 2 : 0) | (above != wasAbove ? 4 : 0);
		return new int[] { flags, ma[0], ma[0], d.low, d.high, ratio(d.close, before) };
	}

	/** 2918 DDX, 2919 DDY, 2920 DDZ, 2928 large-order ratio, 2933 buy/sell points: one a day bar. */
	private StructRequest dayIndicator(int type, String code, int end, int count, boolean packed) {
		Market.Security s = mMarket.securities.get(code);
		if (s == null) {
			return null;
		}
		List<Market.Bar> days = dayBars(s, 7);
		int from = Math.max(0, days.size() - count);
		StructRequest out = new StructRequest();
		out.writeShort(days.size() - from);
		BitWriter bits = new BitWriter();
		int[] last = new int[6];
		for (int i = from; i < days.size(); i++) {
			Market.Bar d = days.get(i);
			long ddx = s.floatShares == 0 ? 0 : Math.round(net(d) * d.volume * 1000 / s.floatShares);
			if (type == 2933) {
				int[] bs = bsPoint(days, i);
				if (packed) {
					bits.code(bs[0], 0);
					for (int k = 1; k < 5; k++) {
						bits.code(bs[k], last[k]);
					}
					bits.code(bs[5], 0);
				} else {
					out.writeByte(bs[0]);
					for (int k = 1; k < 5; k++) {
						out.writeInt(bs[k]);
					}
					out.writeShort(bs[5]);
				}
				last = bs;
				continue;
			}
			out.writeInt(d.date);
			if (type == 2918) {
				out.writeShort((int) ddx);
			} else if (type == 2919) {
				Market.Bar b = i > 0 ? days.get(i - 1) : null;
				long ddxBefore = b == null || s.floatShares == 0 ? 0 : Math.round(net(b) * b.volume * 1000 / s.floatShares);
				out.writeShort((int) (ddx - ddxBefore));
			} else if (type == 2920) {
				int lots = (int) Math.round(net(d) * d.volume / s.volUnit);
				out.writeByte(lots);
				out.writeByte(lots >> 8);
				out.writeByte(lots >> 16);
				out.writeByte(1 + (int) Math.round(Math.abs(net(d)) * 3));
			} else {
				out.writeShort((int) Math.round(net(d) * 10000));
			}
		}
		if (type == 2933 && packed) {
			out.writeByteArray(bits.toByteArray());
		}
		return out;
	}

	/** Per minute of the day: {bought, sold} volume, a trade at or above the one before being bought. */
	private static List<long[]> minuteTrades(Market.Security s) {
		List<long[]> r = new ArrayList<long[]>();
		int k = 0, before = s.prevClose;
		for (int t : s.minutes()) {
			long[] m = new long[2];
			for (; k < s.ticks.size() && s.ticks.get(k).time <= t; k++) {
				Market.Tick tk = s.ticks.get(k);
				m[tk.price >= before ? 0 : 1] += tk.volume;
				before = tk.price;
			}
			r.add(m);
		}
		return r;
	}

	/**
	 * 2957: the minute (HHMM) of the day's largest money inflow, the turnover of its ticks up less
	 * that of its ticks down; 0 when no minute has an inflow.
	 */
	private StructRequest minuteMine(String code) {
		Market.Security s = mMarket.securities.get(code);
		if (s == null) {
			return null;
		}
		int k = 0, before = s.prevClose, time = 0;
		double most = 0;
		for (int t : s.minutes()) {
			double inflow = 0;
			for (; k < s.ticks.size() && s.ticks.get(k).time <= t; k++) {
				Market.Tick tk = s.ticks.get(k);
				inflow += Integer.signum(tk.price - before) * (double) tk.price * tk.volume;
				before = tk.price;
			}
			if (inflow > most) {
				most = inflow;
				time = t;
			}
		}
		StructRequest out = new StructRequest();
		out.writeInt(time);
		return out;
	}

	/** 2922 running DDX (1/1000 of the floating shares), 2923 bought less sold, 2924 bought and sold: a minute each. */
	private StructRequest minuteFlows(int type, String code) {
		Market.Security s = mMarket.securities.get(code);
		if (s == null) {
			return null;
		}
		List<long[]> trades = minuteTrades(s);
		StructRequest out = new StructRequest();
		out.writeShort(trades.size());
		long sum = 0;
		for (long[] m : trades) {
			sum += m[0] - m[1];
			if (type == 2922) {
				out.writeShort(s.floatShares == 0 ? 0 : (int) (sum * 1000 / s.floatShares));
			} else if (type == 2923) {
				long d = m[0] - m[1];
				out.writeInt(d < 0 ? (int) (-d | 0x80000000L) : (int) d);
			} else {
				out.writeInt((int) m[0]);
				out.writeInt((int) m[1]);
			}
		}
		return out;
	}

	/** 2973: the sections that flag asks for: buy/sell points, sectors, money flow, 5 and 30 day change and turnover. */
	private StructRequest techAnalysis(int flag, String code) {
		Market.Security s = mMarket.securities.get(code);
		if (s == null) {
			return null;
		}
		List<Market.Bar> days = dayBars(s, 7);
		StructRequest out = new StructRequest();
		out.writeShort(flag & 0xF);
		if ((flag & 1) != 0) {
			int[] bs = bsPoint(days, days.size() - 1);
			out.writeByte(bs[0]);
			for (int k = 1; k < 5; k++) {
				out.writeInt(bs[k]);
			}
			out.writeShort(bs[5]);
		}
		if ((flag & 2) != 0) {
			List<Market.Security> sectors = new ArrayList<Market.Security>();
			for (Market.Security b : mMarket.securities.values()) {
				if (b.inList(105) && b.members.contains(s.code)) {
					sectors.add(b);
				}
			}
			out.writeShort(sectors.size());
			for (Market.Security b : sectors) {
				// as StockBKLinkPage reads them: decimals, price, change (1/10000), sector number, market number
				out.writeString(b.code);
				out.writeString(b.name);
				out.writeByte(b.decimals);
				out.writeInt(b.last());
				out.writeInt(ratio(b.last(), b.prevClose));
				out.writeShort(sectorId(b));
				out.writeInt(0);
			}
		}
		if ((flag & 4) != 0) {
			long[] in = new long[3];
			int[] spans = { 1, 5, 30 };
			for (int k = 0; k < 3; k++) {
				for (int i = Math.max(0, days.size() - spans[k]); i < days.size(); i++) {
					in[k] += Math.round(net(days.get(i)) * days.get(i).amount);
				}
				out.writeInt(packSigned(in[k]));
			}
			out.writeShort(0);
			out.writeShort(0);
			out.writeByte(0);
			out.writeByte(0);
		}
		if ((flag & 8) != 0) {
			for (int span : new int[] { 5, 30 }) {
				int from = Math.max(0, days.size() - span);
				long vol = 0;
				for (int i = from; i < days.size(); i++) {
					vol += days.get(i).volume;
				}
				int before = from > 0 ? days.get(from - 1).close : days.get(from).open;
				out.writeInt(ratio(s.last(), before));
				out.writeInt(s.floatShares == 0 ? 0 : (int) (vol * 10000 / s.floatShares));
			}
		}
		return out;
	}

	/** 2315: the fund's profile as text. */
	private StructRequest fundInfo(String code) {
		Market.Security s = mMarket.securities.get(code);
		if (s == null) {
			return null;
		}
		StructRequest out = new StructRequest();
		out.writeString(s.name + "（" + s.code + "）\n份额：" + s.floatShares + "\n昨日净值："
				+ String.format("%." + s.decimals + "f", s.prevClose / (double) Market.pow10(s.decimals))
				+ "\n成份：" + s.members);
		return out;
	}

	/** 2311: unit and total value a day (1/10000); 2316 (money funds): the seven-day yield a day. */
	private StructRequest fundTrend(String code, boolean currency) {
		Market.Security s = mMarket.securities.get(code);
		if (s == null) {
			return null;
		}
		List<Market.Bar> days = dayBars(s, 7);
		long scale = Market.pow10(4 - s.decimals);
		StructRequest out = new StructRequest();
		out.writeShort(days.size());
		for (int i = 0; i < days.size(); i++) {
			Market.Bar d = days.get(i);
			out.writeInt(d.date);
			if (currency) {
				out.writeInt(ratio(d.close, i > 0 ? days.get(i - 1).close : d.open) * 365);
			} else {
				out.writeInt((int) (d.close * scale));
				out.writeInt((int) (d.close * scale));
			}
		}
		return out;
	}

	/**
	 * 2312: the fund's holdings: its assets (shares at the previous close) spread over its members
	 * by their floating value, in shares at the previous close and now, the change, and the part
	 * of each member's floating shares (1/10000).
	 */
	private StructRequest fundPositions(String code) {
		Market.Security fund = mMarket.securities.get(code);
		if (fund == null) {
			return null;
		}
		List<Market.Security> members = constituents(fund);
		long[] before = holdings(fund, members, false), now = holdings(fund, members, true);
		StructRequest out = new StructRequest();
		out.writeShort(members.size());
		for (Market.Security m : members) {
			int i = members.indexOf(m);
			out.writeString(m.code);
			out.writeString(m.name);
			out.writeInt(packLong(before[i]));
			out.writeInt(packLong(now[i]));
			out.writeInt((int) (now[i] - before[i]));
			out.writeInt((int) (now[i] * 10000 / Math.max(1, m.floatShares)));
		}
		return out;
	}

	/** Shares of each member that the fund's assets buy, spread by floating value, at the previous close or now. */
	private static long[] holdings(Market.Security fund, List<Market.Security> members, boolean now) {
		double assets = (double) fund.floatShares * (now ? fund.last() : fund.prevClose) / Market.pow10(fund.decimals);
		double total = 0;
		for (Market.Security m : members) {
			total += (double) m.floatShares * (now ? m.last() : m.prevClose) / Market.pow10(m.decimals);
		}
		long[] r = new long[members.size()];
		for (int i = 0; i < r.length; i++) {
			Market.Security m = members.get(i);
			r[i] = Math.round(assets * m.floatShares / total);
		}
		return r;
	}

	/**
	 * 2313: per report, the shares at its start, subscribed and redeemed; 2314: per report, the
	 * holders, the average holding, the institutions' and the persons' shares.
	 */
	private StructRequest fundReports(String code, boolean structure) {
		Market.Security s = mMarket.securities.get(code);
		if (s == null) {
			return null;
		}
		StructRequest out = new StructRequest();
		out.writeShort(s.reports.size());
		for (int[] r : s.reports) {
			out.writeInt(r[0]);
			if (structure) {
				out.writeInt(r[4]);
				out.writeInt(r[1] * 10000 / Math.max(1, r[4]));
				out.writeInt(r[5]);
				out.writeInt(r[1] - r[5]);
			} else {
				out.writeInt(r[1] - r[2] + r[3]);
				out.writeInt(r[2]);
				out.writeInt(r[3]);
			}
		}
		return out;
	}

	/** 2981: the margin markets: roots, their groups (shown with five levels) and the groups' markets. */
	private StructRequest marginTree() {
		StructRequest out = new StructRequest();
		out.writeShort(mMarket.tree.size());
		for (java.util.Map.Entry<String, java.util.Map<String, List<String[]>>> root : mMarket.tree.entrySet()) {
			out.writeString(root.getKey());
			out.writeByteArray(new byte[4]);
			out.writeShort(root.getValue().size());
			char letter = 'A';
			for (java.util.Map.Entry<String, List<String[]>> group : root.getValue().entrySet()) {
				out.writeString(group.getKey());
				out.writeByte(0);
				out.writeByte(0);
				out.writeByte(letter++);
				out.writeByte(1);
				out.writeShort(group.getValue().size());
				for (String[] market : group.getValue()) {
					out.writeString(market[0]);
					out.writeByteArray(new byte[3]);
					out.writeByte(0);
					out.writeShort(Integer.parseInt(market[1]));
				}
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
		case 0x17:
		case 0x18:
			return 0; // no earnings or book values in the market file: the lists show none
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
