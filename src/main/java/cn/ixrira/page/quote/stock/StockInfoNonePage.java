package cn.ixrira.page.quote.stock;

import cn.ixrira.page.PageImpl;

/**
 * 个股咨讯
 */
public class StockInfoNonePage extends PageImpl {
}
