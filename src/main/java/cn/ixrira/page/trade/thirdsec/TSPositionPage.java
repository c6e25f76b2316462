/*
 * Declares a page type that inherits all of its behavior from TradeImpl unchanged.
 */
package cn.ixrira.page.trade.thirdsec;

import cn.ixrira.page.trade.TradeImpl;

public class TSPositionPage  extends TradeImpl {
}
