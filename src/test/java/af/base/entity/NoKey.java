package af.base.entity;

/** NO_KEY has no primary key, so it can't be mapped. */
public class NoKey {
	private Integer id;
	private String text;

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
}
