package standin.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * STAND-IN feed of a stock's big orders and technical analysis on stocknews.broker.example:9081,
 * computed from the stand-in's market (market.txt) for the code the page sends without its market
 * (SH or SZ; an index of the same digits is not a stock). /api/PersonalOrder?code= answers the
 * day's trades by size as StockDaDanJson reads them: volume bought (Bid) and sold (Ask) in
 * Bigger, Big, Mid and Little orders, of QuoteService's classes, a trade at or above the one
 * before being a buy. /api/PersonalTechnically?code= answers, as StockTechPage reads it, the money
 * flowing in (10000 yuan) over today, 5 and 30 days, and the change and turnover (percent) over 5
 * (RW) and 30 (RM) days, from the day bars with today's; as QuoteService's struct 2973 reckons them.
 * A code the market does not hold is 404.
 */
public class StockAnalysisFeed implements ContentHandler.Feed {

	private static final String[] SIZES = { "Bigger", "Big", "Mid", "Little" };

	private final Market market;

	public StockAnalysisFeed(Market market) {
		this.market = market;
	}

	@Override
	public ContentHandler.Answer answer(ContentHandler.Request req) throws Exception {
		Market.Security s = null;
		for (String prefix : new String[] { "SH", "SZ" }) {
			Market.Security found = market.securities.get(prefix + req.param("code"));
			if (found != null && found.type != 0) {
				s = found;
			}
		}
		if (s == null) {
			return null;
		}
		JSONObject ans = new JSONObject();
		if (req.path.toLowerCase().endsWith("/personalorder")) {
			long[][] vol = new long[SIZES.length][2];
			int before = s.prevClose;
			for (Market.Tick t : s.ticks) {
				int c = 0;
				while (t.volume < QuoteService.ORDER_CLASSES[c]) {
					c++;
				}
				vol[c][t.price >= before ? 0 : 1] += t.volume;
				before = t.price;
			}
			for (int c = 0; c < SIZES.length; c++) {
				ans.put(SIZES[c] + "BidTurnoverVol", vol[c][0]);
				ans.put(SIZES[c] + "AskTurnoverVol", vol[c][1]);
			}
			return ContentHandler.Answer.json(ans);
		}
		List<Market.Bar> days = new ArrayList<Market.Bar>(s.history);
		days.add(s.today(QuoteService.today()));
		String[] inflows = { "InflowsDay", "InflowsWeek", "InflowsMonth" };
		int[] spans = { 1, 5, 30 };
		for (int k = 0; k < spans.length; k++) {
			double in = 0;
			for (int i = Math.max(0, days.size() - spans[k]); i < days.size(); i++) {
				in += QuoteService.net(days.get(i)) * days.get(i).amount;
			}
			ans.put(inflows[k], Math.round(in / 100) / 100.0);
		}
		for (int span : new int[] { 5, 30 }) {
			int from = Math.max(0, days.size() - span);
			long vol = 0;
			for (int i = from; i < days.size(); i++) {
				vol += days.get(i).volume;
			}
			int close = from > 0 ? days.get(from - 1).close : days.get(from).open;
			String r = span == 5 ? "RW" : "RM";
			ans.put("ChangeRate" + r, Math.round((s.last() - close) * 10000.0 / close) / 100.0);
			ans.put("TurnoverRate" + r, s.floatShares == 0 ? 0 : Math.round(vol * 10000.0 / s.floatShares) / 100.0);
		}
		return ContentHandler.Answer.json(ans);
	}
}
