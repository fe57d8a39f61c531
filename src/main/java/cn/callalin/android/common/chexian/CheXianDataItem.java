package cn.callalin.android.common.chexian;

/**
 * One insurance offer: its kind (type), what it covers (scope) and its prices in yuan.
 */
public class CheXianDataItem {

	/**
	 * The prices are whole yuan; an int cannot hold fractions of a yuan.
	 */
	private int actualPrice;
	private int marketPrice;
	private String type;
	private String scope;

	public int getActualPrice() {
		return actualPrice;
	}

	public void setActualPrice(int actualPrice) {
		this.actualPrice = actualPrice;
	}

	public int getMarketPrice() {
		return marketPrice;
	}

	public void setMarketPrice(int marketPrice) {
		this.marketPrice = marketPrice;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
