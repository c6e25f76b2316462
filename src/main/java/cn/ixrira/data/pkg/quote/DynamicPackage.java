/*
 * Requests a snapshot for one goods code and decodes the binary reply into the Goods object that
 * the goods manager returns for that code. createRequests sends the code under 2940; readResponse
 * fetches the 2940 payload and reads fields in a fixed order. A leading tag byte decides whether
 * three extra ints are present, and a trade count decides how the order-book pairs that follow are
 * assigned. A reading error stops decoding, and fields already written keep their new values.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.Goods;
import cn.ixrira.data.zip.StructRequest;
import cn.ixrira.data.zip.StructResponse;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class DynamicPackage extends QuotePackageImpl {
    public DynamicPackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest request = new StructRequest(2940);
        request.writeString(mGoodsCode);
        return new StructRequest[]{request};
    }

    @Override
    protected void readResponse() {
        // A null payload means there is no 2940 reply, so the goods object is left untouched.
        byte[] data = getResponseData(2940);
        if (data != null) {
            // Fields are written onto the object the manager returns for the current code, so
            // other holders of that object see the new values.
            Goods g = getGoodsManager().getGoods(getGoodsCode());
            StructResponse response = new StructResponse(data);
            try {
                // Tag 1 means three extra ints follow the average price; any other value skips
                // them, so the tag must match the payload for later reads to line up.
                int tag = response.readByte();

                // Each read advances the stream, so these nine ints must stay in exactly this
                // order.
                g.mCurrPrice = response.readInt();
                g.mOpen = response.readInt();
                g.mHigh = response.readInt();
                g.mLow = response.readInt();
                g.mVolume = response.readInt();
                g.mAmount = response.readInt();
                g.mNP = response.readInt();
                g.mCurrVolume = response.readInt();
                g.mAvgPrice = response.readInt();
                if (tag == 1) {
                    g.mClosePrice = response.readInt();
                    g.mCC = response.readInt();
                    g.mZC = response.readInt();
                }
                // Two shorts follow the optional block; the second is the number of price/volume
                // pairs left to read.
                g.mLB = response.readShort();
                g.mTradeNum = response.readShort();
                // A count of exactly 2 means one level per side: the first pair is the best sell
                // and the second is the best buy.
                if (g.mTradeNum == 2) {
                    int i = 0;
                    while (i < g.mTradeNum) {
                        if (i == 0) {
                            g.mSell1Price = response.readInt();
                            g.mSell1Volume = response.readInt();
                        } else if (i == 1) {
                            g.mBuy1Price = response.readInt();
                            g.mBuy1Volume = response.readInt();
                        }
                        i++;
                    }
                } else {
                    // Otherwise pairs run from sell level 5 down to sell 1, then from buy 1
                    // outward: with a count of 10, i=0 fills sell 5, i=4 sell 1, i=5 buy 1 and i=9
                    // buy 5; a count of 6 stops after buy 1.
                    for (int i = 0; i < g.mTradeNum; i++) {
                        if (i == 0) {
                            g.mSell5Price = response.readInt();
                            g.mSell5Volume = response.readInt();
                        } else if (i == 1) {
                            g.mSell4Price = response.readInt();
                            g.mSell4Volume = response.readInt();
                        } else if (i == 2) {
                            g.mSell3Price = response.readInt();
                            g.mSell3Volume = response.readInt();
                        } else if (i == 3) {
                            g.mSell2Price = response.readInt();
                            g.mSell2Volume = response.readInt();
                        } else if (i == 4) {
                            g.mSell1Price = response.readInt();
                            g.mSell1Volume = response.readInt();
                        } else if (i == 5) {
                            g.mBuy1Price = response.readInt();
                            g.mBuy1Volume = response.readInt();
                        } else if (i == 6) {
                            g.mBuy2Price = response.readInt();
                            g.mBuy2Volume = response.readInt();
                        } else if (i == 7) {
                            g.mBuy3Price = response.readInt();
                            g.mBuy3Volume = response.readInt();
                        } else if (i == 8) {
                            g.mBuy4Price = response.readInt();
                            g.mBuy4Volume = response.readInt();
                        } else if (i == 9) {
                            g.mBuy5Price = response.readInt();
                            g.mBuy5Volume = response.readInt();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
