/*
 * Test entity for ITEM, whose table name comes from the class name since @Table sets none. The
 * tests insert its columns positionally as ITEM_ID, LOCALE, ITEM_NAME, PRICE, DEL_FLG, VERSION.
 */
package af.base.entity;

import af.base.orm.annotation.Column;
import af.base.orm.annotation.Table;

/** ITEM: locale table, history table, logical delete and a numeric version. */
@Table(refLocaleTableName = "ITEM_LOCALE", refHisTableName = "ITEM_HIS")
public class Item {
	@Column(isPKey = true)
	private String itemId;
	/**
	 * Selects the locale row: find with "ja" takes ITEM_NAME from ITEM_LOCALE and PRICE from ITEM.
	 * A locale with no row, such as "fr", yields the main row under "en".
	 */
	@Column(isLocaleKey = true)
	private String locale;
	private String itemName;
	private Integer price;
	@Column(deleteFlag = "1")
	private String delFlg;
	/**
	 * Inserted as 0; each update or delete adds 1.
	 */
	@Column(isVersion = true)
	private Long version;

	public Item() {
	}

	public Item(String itemId, String locale, String itemName, Integer price) {
		this.itemId = itemId;
		this.locale = locale;
		this.itemName = itemName;
		this.price = price;
	}

	public String getItemId() { return itemId; }
	public void setItemId(String itemId) { this.itemId = itemId; }
	public String getLocale() { return locale; }
	public void setLocale(String locale) { this.locale = locale; }
	public String getItemName() { return itemName; }
	public void setItemName(String itemName) { this.itemName = itemName; }
	public Integer getPrice() { return price; }
	public void setPrice(Integer price) { this.price = price; }
	public String getDelFlg() { return delFlg; }
	public void setDelFlg(String delFlg) { this.delFlg = delFlg; }
	public Long getVersion() { return version; }
	public void setVersion(Long version) { this.version = version; }
}
