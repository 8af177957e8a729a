/*
 * Runs EntityCrudHandler and BaseDao against the shared TestDb database and checks every effect
 * with plain JdbcTemplate queries, so each assertion sees committed rows. Each test first clears
 * the four tables and the thread's op values, builds fresh handlers from the context's
 * SqlSessionTemplate, and then traces one feature. The features are locale merging on find,
 * batched insert with history, version locking, logical and physical delete, free update and
 * delete by named columns, mapping from database metadata, and BaseDao's delegation and mapped
 * selects.
 */
package af.base.orm;

import static org.junit.jupiter.api.Assertions.*;

import af.base.TestDb;
import af.base.dao.BaseDao;
import af.base.entity.Item;
import af.base.entity.NoKey;
import af.base.entity.UserMemo;
import af.base.exception.EntityCrudException;
import af.base.orm.mybatis.MyConfiguration;
import af.base.orm.mybatis.handler.EntityCrudHandler;
import af.base.util.MessageUtil;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/** EntityCrudHandler and BaseDao on MariaDB, wired by the library's Spring context (batch size 2). */
class EntityCrudHandlerTest {
	private final SqlSessionTemplate template = TestDb.context().getBean(SqlSessionTemplate.class);
	private final JdbcTemplate jdbc = TestDb.jdbc();

	/**
	 * A new handler per call, bypassing BaseDao's per-class cache, so no mapping state carries
	 * between tests.
	 */
	private <E> EntityCrudHandler<E> handler(Class<E> clazz) {
		return new EntityCrudHandler<>(clazz, template, (MyConfiguration) template.getConfiguration());
	}

	@BeforeEach
	void clear() {
		jdbc.execute("DELETE FROM ITEM");
		jdbc.execute("DELETE FROM ITEM_LOCALE");
		jdbc.execute("DELETE FROM ITEM_HIS");
		jdbc.execute("DELETE FROM USER_MEMO");
		// setOp is per thread and JUnit can reuse the thread, so values set by an earlier test
		// would otherwise land in this test's history rows.
		BaseDao.setOp(null, null);
	}

	private Map<String, Object> row(String sql, Object... args) {
		return jdbc.queryForMap(sql, args);
	}

	/**
	 * Only the key and locale are set; find fills the rest.
	 */
	private Item key(String id, String locale) {
		Item item = new Item();
		item.setItemId(id);
		item.setLocale(locale);
		return item;
	}

	@Test
	void findByKeySkipsDeletedRowsAndMergesLocale() {
		// B carries DEL_FLG '1', so find treats it as deleted and returns null.
		jdbc.update("INSERT INTO ITEM VALUES ('A', 'en', 'Apple', 100, NULL, 3), ('B', 'en', 'Box', 5, '1', 0)");
		jdbc.update("INSERT INTO ITEM_LOCALE VALUES ('A', 'ja', 'Ringo')");
		EntityCrudHandler<Item> items = handler(Item.class);

		Item found = items.find(key("A", null));
		assertEquals("Apple", found.getItemName());
		assertEquals(100, found.getPrice());
		assertEquals(3L, found.getVersion());
		assertNull(items.find(key("B", null)));

		Item ja = items.find(key("A", "ja"));
		assertEquals("ja", ja.getLocale());
		assertEquals("Ringo", ja.getItemName());
		assertEquals(100, ja.getPrice());
		// No 'fr' row exists in ITEM_LOCALE, so the main row comes back unchanged, locale 'en'
		// included.
		Item fr = items.find(key("A", "fr"));
		assertEquals("en", fr.getLocale());
		assertEquals("Apple", fr.getItemName());
	}

	@Test
	void insertBatchesWithVersionHistoryAndLocaleRows() {
		BaseDao.setOp("tester", "unit");
		// With batch size 2 the three rows go as a batch of two and a batch of one, and the result
		// still has one count per entity.
		int[] rows = handler(Item.class).insert(true, new Item("A", "en", "Apple", 1), new Item("B", "en", "Box", 2),
				new Item("C", "ja", "Kami", 3));

		assertArrayEquals(new int[] { 1, 1, 1 }, rows);
		List<Map<String, Object>> main = jdbc.queryForList("SELECT ITEM_ID, ITEM_NAME, PRICE, VERSION FROM ITEM ORDER BY ITEM_ID");
		assertEquals(3, main.size());
		assertEquals("Kami", main.get(2).get("ITEM_NAME"));
		assertEquals(0L, main.get(0).get("VERSION"));
		List<Map<String, Object>> his = jdbc.queryForList(
				"SELECT ITEM_ID, OP_TYPE, OP_AS, OP_BY, TIMESTAMPDIFF(SECOND, OP_AT, NOW(6)) AGE FROM ITEM_HIS ORDER BY ITEM_ID");
		assertEquals(3, his.size());
		for (Map<String, Object> h : his) {
			assertEquals("insert", h.get("OP_TYPE"));
			assertEquals("tester", h.get("OP_AS"));
			assertEquals("unit", h.get("OP_BY"));
			// AGE under 60 seconds shows OP_AT was stamped at insert time.
			assertTrue(((Number) h.get("AGE")).longValue() < 60);
		}
		assertEquals("Kami", row("SELECT ITEM_NAME FROM ITEM_LOCALE WHERE ITEM_ID = 'C' AND LOCALE = 'ja'").get("ITEM_NAME"));
		// Each inserted item also gets a row in ITEM_LOCALE under its own locale, hence three.
		assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM ITEM_LOCALE", Integer.class));
	}

	@Test
	void updateBumpsVersionAndStaleVersionIsLocked() {
		EntityCrudHandler<Item> items = handler(Item.class);
		items.insert(true, new Item("A", "en", "Apple", 1));
		Item a = items.find(key("A", null));
		a.setPrice(7);

		// The update matches VERSION 0 and writes 1.
		assertArrayEquals(new int[] { 1 }, items.update(true, a));
		assertEquals(1L, row("SELECT VERSION FROM ITEM").get("VERSION"));
		assertEquals(7, row("SELECT PRICE FROM ITEM").get("PRICE"));
		assertEquals("update", row("SELECT OP_TYPE FROM ITEM_HIS WHERE OP_TYPE = 'update'").get("OP_TYPE"));

		a.setPrice(8);
		// Repeating the update with the same bean matches no row, so it throws with the lock
		// message and PRICE keeps 7.
		EntityCrudException e = assertThrows(EntityCrudException.class, () -> items.update(true, a));
		assertEquals(MessageUtil.getMessage("main.process.lock"), e.getMessage());
		assertTrue(e.isOpen());
		assertEquals(7, row("SELECT PRICE FROM ITEM").get("PRICE"));
	}

	@Test
	void updateInAnotherLocaleWritesTheLocaleTable() {
		EntityCrudHandler<Item> items = handler(Item.class);
		items.insert(true, new Item("A", "en", "Apple", 1));
		Item ja = items.find(key("A", null));
		// Switching the bean to 'ja' sends ITEM_NAME to ITEM_LOCALE, while PRICE and VERSION still
		// update ITEM, whose ITEM_NAME stays 'Apple'.
		ja.setLocale("ja");
		ja.setItemName("Ringo");
		ja.setPrice(2);

		assertArrayEquals(new int[] { 1 }, items.update(true, ja));
		Map<String, Object> main = row("SELECT LOCALE, ITEM_NAME, PRICE, VERSION FROM ITEM");
		assertEquals("en", main.get("LOCALE"));
		assertEquals("Apple", main.get("ITEM_NAME"));
		assertEquals(2, main.get("PRICE"));
		assertEquals(1L, main.get("VERSION"));
		assertEquals("Ringo", row("SELECT ITEM_NAME FROM ITEM_LOCALE WHERE LOCALE = 'ja'").get("ITEM_NAME"));
		// The history row copies the main row, so it shows locale 'en', price 2 and version 1.
		Map<String, Object> his = row("SELECT LOCALE, PRICE, VERSION FROM ITEM_HIS WHERE OP_TYPE = 'update'");
		assertEquals("en", his.get("LOCALE"));
		assertEquals(2, his.get("PRICE"));
		assertEquals(1L, his.get("VERSION"));
		assertThrows(EntityCrudException.class, () -> items.update(true, ja));

		// Reading again under 'ja' picks up version 1, so this update passes and leaves the 'en'
		// locale row alone.
		Item again = items.find(key("A", "ja"));
		again.setItemName("Ringo2");
		items.update(true, again);
		assertEquals("Ringo2", row("SELECT ITEM_NAME FROM ITEM_LOCALE WHERE LOCALE = 'ja'").get("ITEM_NAME"));
		assertEquals("Apple", row("SELECT ITEM_NAME FROM ITEM_LOCALE WHERE LOCALE = 'en'").get("ITEM_NAME"));
	}

	@Test
	void deleteIsLogicalWithDeleteFlagAndPhysicalWithout() {
		EntityCrudHandler<Item> items = handler(Item.class);
		items.insert(true, new Item("A", "en", "Apple", 1));
		BaseDao.setOp("tester", "unit");

		// Item has a delete flag, so delete only sets DEL_FLG to '1' and raises VERSION from 0 to
		// 1; the row and its locale row stay.
		assertArrayEquals(new int[] { 1 }, items.delete(true, items.find(key("A", null))));
		Map<String, Object> a = row("SELECT DEL_FLG, VERSION FROM ITEM");
		assertEquals("1", a.get("DEL_FLG"));
		assertEquals(1L, a.get("VERSION"));
		assertNull(items.find(key("A", null)));
		assertEquals("tester", row("SELECT OP_AS FROM ITEM_HIS WHERE OP_TYPE = 'delete'").get("OP_AS"));
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM ITEM_LOCALE", Integer.class));

		EntityCrudHandler<UserMemo> memos = handler(UserMemo.class);
		memos.insert(true, memo(1, "ann", "x"), memo(2, "ann", "y"));
		UserMemo first = new UserMemo();
		first.setMemoNo(1);
		first.setUserName("ann");
		// UserMemo has no delete flag, so the row is removed and only memo 2 remains.
		assertArrayEquals(new int[] { 1 }, memos.delete(true, memos.find(first)));
		assertEquals(List.of(2), jdbc.queryForList("SELECT MEMO_NO FROM USER_MEMO", Integer.class));
	}

	private UserMemo memo(int no, String user, String text) {
		UserMemo memo = new UserMemo();
		memo.setMemoNo(no);
		memo.setUserName(user);
		memo.setMemoText(text);
		return memo;
	}

	@Test
	void freeUpdateAndDeleteUseOnlyTheNamedColumns() {
		EntityCrudHandler<UserMemo> memos = handler(UserMemo.class);
		memos.insert(true, memo(1, "ann", "a"), memo(2, "ann", "b"), memo(3, "bob", "c"));
		Timestamp before = jdbc.queryForObject("SELECT UPDATED FROM USER_MEMO WHERE MEMO_NO = 1", Timestamp.class);

		UserMemo change = memo(1, "ann", "new");
		change.setUpdated(before);
		// Set and where names mix field and column forms in either case. UPDATED in the where list
		// matches the value read, and UPDATED in the set list gets a new value.
		assertEquals(1, memos.updateFree(true, change, new String[] { "memoText", "UPDATED" }, "MEMO_NO", "user_name", "updated"));
		assertEquals("new", row("SELECT MEMO_TEXT FROM USER_MEMO WHERE MEMO_NO = 1").get("MEMO_TEXT"));
		assertNotEquals(before, row("SELECT UPDATED FROM USER_MEMO WHERE MEMO_NO = 1").get("UPDATED"));
		assertEquals("b", row("SELECT MEMO_TEXT FROM USER_MEMO WHERE MEMO_NO = 2").get("MEMO_TEXT"));

		// The array form returns one count per entity: ann's where matches two rows, bob's one.
		// MEMO_NO 0 is ignored since it is not a where column.
		assertArrayEquals(new int[] { 2, 1 },
				memos.updateFree(true, new UserMemo[] { memo(0, "ann", "all"), memo(0, "bob", "bob's") }, new String[] { "MEMO_TEXT" }, "USER_NAME"));
		assertEquals(List.of("all", "all", "bob's"), jdbc.queryForList("SELECT MEMO_TEXT FROM USER_MEMO ORDER BY MEMO_NO", String.class));

		// An unknown name fails before any row changes, as the unchanged count of 3 shows.
		EntityCrudException e = assertThrows(EntityCrudException.class,
				() -> memos.updateFree(true, memo(1, "ann", "x"), new String[] { "MEMO_TEXT", "NOPE" }, "MEMO_NO"));
		assertEquals("column mismatch: NOPE", e.getMessage());
		e = assertThrows(EntityCrudException.class, () -> memos.deleteFree(true, memo(1, "ann", "x"), "MEMO_NO", "NOPE"));
		assertEquals("column mismatch: NOPE", e.getMessage());
		assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM USER_MEMO", Integer.class));

		assertEquals(1, memos.deleteFree(true, memo(3, "x", "x"), "MEMO_NO"));
		assertArrayEquals(new int[] { 1, 1 }, memos.deleteFree(true, new UserMemo[] { memo(1, "ann", ""), memo(2, "ann", "") }, "MEMO_NO", "USER_NAME"));
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM USER_MEMO", Integer.class));
	}

	@Test
	void mapsTableColumnsAndKeyFromTheDatabase() {
		EntityCrudHandler<UserMemo> memos = handler(UserMemo.class);
		UserMemo memo = memo(5, "carl", "text");
		memo.setNotInTable("ignored");
		memos.insert(true, memo);
		assertEquals("text", row("SELECT MEMO_TEXT FROM USER_MEMO WHERE USER_NAME = 'carl' AND MEMO_NO = 5").get("MEMO_TEXT"));
		UserMemo found = memos.find(memo(5, "carl", null));
		assertEquals("text", found.getMemoText());
		assertNull(found.getNotInTable());
		assertNotNull(found.getUpdated());

		// Mapping happens in the constructor, so building a handler for NoKey already throws.
		EntityCrudException e = assertThrows(EntityCrudException.class, () -> handler(NoKey.class));
		assertEquals("failed to map pkey for NO_KEY", e.getMessage());
	}

	@Test
	void baseDaoFindsUpdatesAndSelectsThroughMapper() {
		BaseDao dao = (BaseDao) TestDb.context().getBean("main.baseDao");
		jdbc.update("INSERT INTO ITEM VALUES ('A', 'en', 'Apple', 10, NULL, 0), ('B', 'en', 'Box', 20, NULL, 0),"
				+ " ('C', 'en', 'Cup', 30, NULL, 0), ('D', 'en', 'Dot', 1, NULL, 0)");
		BaseDao.setOp("dao-as", "dao-by");

		Item b = dao.find(key("B", null));
		b.setPrice(21);
		// VERSION in the where list matches 0, and in the set list it stores 1. The free update
		// also writes a history row with the thread's op values.
		assertEquals(1, dao.updateFree(true, b, new String[] { "PRICE", "VERSION" }, "ITEM_ID", "VERSION"));
		assertEquals(21, row("SELECT PRICE FROM ITEM WHERE ITEM_ID = 'B'").get("PRICE"));
		Map<String, Object> his = row("SELECT OP_TYPE, OP_AS, OP_BY, PRICE, VERSION FROM ITEM_HIS");
		assertEquals("update", his.get("OP_TYPE"));
		assertEquals("dao-as", his.get("OP_AS"));
		assertEquals("dao-by", his.get("OP_BY"));
		assertEquals(21, his.get("PRICE"));
		assertEquals(1L, his.get("VERSION"));

		// test.items returns rows with PRICE of at least 10, so D at 1 is left out.
		List<Map<String, Object>> all = dao.selectList("test.items", Map.of("minPrice", 10), null);
		assertEquals(List.of("A", "B", "C"), all.stream().map(r -> r.get("ITEM_ID")).toList());
		// Offset 1 and limit 1 give the second row, B, already showing the price 21 written above.
		List<Map<String, Object>> slice = dao.selectList("test.items", Map.of("minPrice", 10), 1, 1, null);
		assertEquals(1, slice.size());
		assertEquals("B", slice.get(0).get("ITEM_ID"));
		assertEquals(21, slice.get(0).get("PRICE"));
	}
}
