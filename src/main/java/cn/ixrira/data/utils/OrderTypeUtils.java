/*
 * Maps a market code and an order direction to order-type codes, with a parallel array of display
 * names in which index i names code i. Market "0" gives three entries and market "1" gives six,
 * and direction "1" uses upper-case letters where direction "2" uses lower case. Any other
 * combination, for example market "0" with direction "3", falls through to the single empty code
 * paired with the single name.
 */
package cn.ixrira.data.utils;

import cn.ixrira.data.pkg.trade.TradeInterface;

public class OrderTypeUtils implements TradeInterface{

	public static String[] getOrderTypes(String marketCode, String orderDirection){
		if("0".equals(marketCode)){
			if("1".equals(orderDirection)){
				return new String[]{"","V","U"};
			}
			else if("2".equals(orderDirection)){
				return new String[]{"","v","u"};
			}
		}
		else if("1".equals(marketCode)){
			if("1".equals(orderDirection)){
				return new String[]{"","Y","X","C","V","W"};
			}
			else if("2".equals(orderDirection)){
				return new String[]{"","y","x","C","v","w"};
			}
		}
		return new String[]{""};
	}
	
	public static String[] getOrderTypeNames(String marketCode, String orderDirection){
		if("0".equals(marketCode)){
			if("1".equals(orderDirection)){
				return new String[]{"限价委托","五档即时成交剩余撤销","五档即时成交剩余转限价"};
			}
			else if("2".equals(orderDirection)){
				return new String[]{"限价委托","五档即时成交剩余撤销","五档即时成交剩余转限价"};
			}
		}
		else if("1".equals(marketCode)){
			if("1".equals(orderDirection)){
				return new String[]{"限价委托","对方最优价格委托","本方最优价格委托","即时成交剩余撤销委托","五档即时成交剩余撤销","全额成交或撤销委托"};
			}
			else if("2".equals(orderDirection)){
				return new String[]{"限价委托","对方最优价格委托","本方最优价格委托","即时成交剩余撤销委托","五档即时成交剩余撤销","全额成交或撤销委托"};
			}
		}
		return new String[]{"限价委托"};
	}
}
