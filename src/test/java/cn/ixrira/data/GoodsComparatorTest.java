/*
 * Sorts small lists of Goods with SortUtils and GoodsComparator and checks the order for each rank
 * type and direction. It also covers the cases where the comparator has no field to compare, in
 * which the list must stay as it is. Every assert sorts the same list in place, so each
 * expectation starts from the order the previous sort left.
 */
package cn.ixrira.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixrira.data.pkg.quote.QuoteInterface;
import cn.ixrira.utils.SortUtils;

/**
 * The rule CustomRankPage sorts its rows by: GoodsComparator through SortUtils, by change, price
 * or code, falling (sort 0) or rising (sort 1); a rank type it has no field for keeps the order.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsComparatorTest {

	@Test
	public void sortsByTheRankTypesFieldInTheDirectionAsked() {
		// The percentages follow (price - last) / last: (690 - 700) / 700 is -1.43%, and (1100 -
		// 1000) / 1000 is +10.00%.
		Goods pf = goods("SH600000", 690, 700); // -1.43%, 6.90, trade code 600000
		Goods pa = goods("SZ000001", 1100, 1000); // +10.00%, 11.00
		Goods wk = goods("SZ000002", 850, 800); // +6.25%, 8.50
		List<Goods> rows = new ArrayList<Goods>(Arrays.asList(pf, pa, wk));

		assertOrder(rows, QuoteInterface.RANK_TYPE_ZF, QuoteInterface.SORT_FALL, pa, wk, pf);
		assertOrder(rows, QuoteInterface.RANK_TYPE_ZF, QuoteInterface.SORT_RISE, pf, wk, pa);
		assertOrder(rows, QuoteInterface.RANK_TYPE_PRICE, QuoteInterface.SORT_FALL, pa, wk, pf);
		// The market prefix plays no part here: the trade codes fall from 600000 to 000002 to
		// 000001.
		assertOrder(rows, QuoteInterface.RANK_TYPE_CUSTOM_CODE, QuoteInterface.SORT_FALL, pf, wk, pa);
		// no field for the amplitude, and none for the default sort: the rows stay as they were
		assertOrder(rows, QuoteInterface.RANK_TYPE_ZHENFU, QuoteInterface.SORT_RISE, pf, wk, pa);
		assertOrder(rows, QuoteInterface.RANK_TYPE_ZF, QuoteInterface.SORT_DEFAULT, pf, wk, pa);
	}

	@Test
	public void rowsOfEqualValueKeepTheirOrder() {
		// Both current prices are 800, so price gives a tie. The rows stay pf, wk in both
		// directions, which shows the sort is stable.
		Goods pf = goods("SH600000", 800, 700);
		Goods wk = goods("SZ000002", 800, 800);
		List<Goods> rows = new ArrayList<Goods>(Arrays.asList(pf, wk));

		assertOrder(rows, QuoteInterface.RANK_TYPE_PRICE, QuoteInterface.SORT_FALL, pf, wk);
		assertOrder(rows, QuoteInterface.RANK_TYPE_PRICE, QuoteInterface.SORT_RISE, pf, wk);
	}

	private static Goods goods(String code, int price, int lastPrice) {
		Goods g = new Goods(code, code);
		g.mGoodsType = 1;
		g.mPriceDecimLen = 2;
		g.mCurrPrice = price;
		g.mLastPrice = lastPrice;
		return g;
	}

	private static void assertOrder(List<Goods> rows, int rankType, int sortType, Goods... expected) {
		SortUtils.sort(rows, new GoodsComparator(rankType, sortType));
		assertEquals(Arrays.asList(expected), rows);
	}
}
