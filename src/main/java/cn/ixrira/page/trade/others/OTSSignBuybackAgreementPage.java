/*
 * Signs a buyback agreement; only the content query function id differs.
 */
package cn.ixrira.page.trade.others;

/**
 * 协议签署：OTSBuybackAgreementPage列出的待签署购回协议
 */
public class OTSSignBuybackAgreementPage extends OTSSignPledgeAgreementPage {

	/**
	 * 协议内容查询的功能号：购回协议
	 */
	@Override
	protected short getContentFuncId() {
		return ID_OTS_QUERY_BUYBACK_AGREEMENT_CONTENT;
	}
}
