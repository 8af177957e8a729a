/*
 * Checks getDistinctSequence and getNextSequence, which read the SEQUENCE row for a company and
 * sequence id, add SEQUENCE_STEP to SEQUENCE_NO, store the row and return both prefixes followed
 * by the number zero-padded to SEQUENCE_LENGTH. Each test empties the table, inserts its rows
 * through JdbcTemplate and reads them back raw with stored. In these rows prefix type 0
 * contributes nothing, type 1 contributes the stored string, and type 2 contributes the current
 * date in its format, restarting the counter when the date changes. A missing row, or a row
 * changed between the read and the write, gives null.
 */
package af.base.service;

import static org.junit.jupiter.api.Assertions.*;

import af.base.TestDb;
import af.base.dao.BaseDao;
import af.base.model.Sequence;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/** SequenceService of the Spring context on the shipped SEQUENCE table. */
class SequenceServiceTest {
	private final SequenceService service = TestDb.context().getBean(SequenceService.class);
	private final JdbcTemplate jdbc = TestDb.jdbc();

	@BeforeEach
	void clear() {
		jdbc.execute("DELETE FROM SEQUENCE");
	}

	/**
	 * Inserts a row for company C1 with the parameters in column order; a null argument stores
	 * NULL.
	 */
	private void row(String id, String pre1, Integer type1, String fmt1, String pre2, Integer type2, String fmt2, Long no,
			Integer step, Integer length) {
		jdbc.update("INSERT INTO SEQUENCE (COMPANY_ID, SEQUENCE_ID, PRE_FIX1, PRE_FIX1_TYPE, PRE_FIX1_FMT, PRE_FIX2, PRE_FIX2_TYPE,"
				+ " PRE_FIX2_FMT, SEQUENCE_NO, SEQUENCE_STEP, SEQUENCE_LENGTH) VALUES ('C1', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, pre1,
				type1, fmt1, pre2, type2, fmt2, no, step, length);
	}

	private Map<String, Object> stored(String id) {
		return jdbc.queryForMap("SELECT * FROM SEQUENCE WHERE COMPANY_ID = 'C1' AND SEQUENCE_ID = ?", id);
	}

	@Test
	void plainCounterStepsAndPads() {
		// With a null SEQUENCE_NO the first result is 00001, and later calls add the step of 2 (1
		// → 3, stored as 3).
		row("ORDER", null, 0, null, null, 0, null, null, 2, 5);
		// The prefix X is ignored because its type is 0; 41 + 1 gives 42, padded to five digits.
		row("BILL", "X", 0, null, null, 0, null, 41L, 1, 5);
		// A null length leaves the number unpadded.
		row("FREE", null, 0, null, null, 0, null, 41L, 1, null);

		assertEquals("00001", service.getDistinctSequence("C1", "ORDER"));
		assertEquals("00003", service.getDistinctSequence("C1", "ORDER"));
		assertEquals(3L, stored("ORDER").get("SEQUENCE_NO"));
		assertEquals("00042", service.getDistinctSequence("C1", "BILL"));
		assertEquals("42", service.getDistinctSequence("C1", "FREE"));
	}

	@Test
	void stringPrefixesReadFirstThenSecondThenNumber() {
		row("S", "AB", 1, null, "-7-", 1, null, 9L, 1, 3);
		// 9 + 1 = 10 is padded to three digits as 010, after AB and then -7-.
		assertEquals("AB-7-010", service.getDistinctSequence("C1", "S"));
	}

	@Test
	void datePrefixRestartsTheCounterOnANewDate() {
		Date now = new Date();
		String month = new SimpleDateFormat("yyyyMM").format(now);
		String day = new SimpleDateFormat("yyMMdd").format(now);
		// Both stored prefixes are old dates, so today's month and day replace them and the number
		// restarts at 1 rather than continuing from 50; a second call on the same date gives 2.
		row("D", "199901", 2, "YYYYMM", "990101", 2, "YYMMDD", 50L, 1, 4);

		assertEquals(month + day + "0001", service.getDistinctSequence("C1", "D"));
		assertEquals(month + day + "0002", service.getDistinctSequence("C1", "D"));
		Map<String, Object> stored = stored("D");
		assertEquals(month, stored.get("PRE_FIX1"));
		assertEquals(day, stored.get("PRE_FIX2"));
	}

	@Test
	void noRowGivesNullAndNullStepRepeats() {
		// With a null step each call returns the stored number unchanged.
		row("REPEAT", null, 0, null, null, 0, null, 5L, null, null);
		assertNull(service.getDistinctSequence("C1", "MISSING"));
		assertNull(service.getDistinctSequence("C2", "REPEAT"));
		// Lookups that miss must not insert a row.
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM SEQUENCE", Integer.class));
		assertEquals("5", service.getDistinctSequence("C1", "REPEAT"));
		assertEquals("5", service.getDistinctSequence("C1", "REPEAT"));
	}

	@Test
	void rowChangedInBetweenIssuesNothing() {
		row("RACE", null, 0, null, null, 0, null, 7L, 1, null);
		// A BaseDao whose find changes SEQUENCE_NO and UPDATE_DATE_TIME just after reading; the
		// service must then issue nothing and leave the other writer's value of 100 in place.
		BaseDao racing = new BaseDao(TestDb.context().getBean(SqlSessionTemplate.class)) {
			@Override
			public <E> E find(E entity) {
				E found = super.find(entity);
				jdbc.update("UPDATE SEQUENCE SET SEQUENCE_NO = 100, UPDATE_DATE_TIME = '2000-01-01 00:00:00'");
				return found;
			}
		};
		assertNull(service.getNextSequence("C1", "RACE", racing));
		assertEquals(100L, stored("RACE").get("SEQUENCE_NO"));
	}

	@Test
	void nextSequenceByDaoNameStoresTheNewRow() throws Exception {
		row("N", "P", 1, null, null, 0, null, 1L, 1, 2);
		Timestamp before = (Timestamp) stored("N").get("UPDATE_DATE_TIME");
		// Sleeps so that the new UPDATE_DATE_TIME is strictly later than the inserted one.
		Thread.sleep(5);

		// The DAO is looked up in the context by the bean name passed here.
		assertEquals("P02", service.getNextSequence("C1", "N", "main.baseDao"));
		Sequence key = new Sequence();
		key.setCOMPANY_ID("C1");
		key.setSEQUENCE_ID("N");
		Sequence after = ((BaseDao) TestDb.context().getBean("main.baseDao")).find(key);
		assertEquals(2L, after.getSEQUENCE_NO());
		assertEquals("P", after.getPRE_FIX1());
		assertTrue(after.getUPDATE_DATE_TIME().after(before));
		assertEquals(after.getUPDATE_DATE_TIME(), stored("N").get("UPDATE_DATE_TIME"));
	}
}
