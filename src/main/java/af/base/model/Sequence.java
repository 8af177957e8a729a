/*
 * Carries one SEQUENCE row as a mutable bean whose field names match the column names as they
 * stand. The two key flags and the version flag on UPDATE_DATE_TIME are its only mapping hints;
 * every other field maps by its name alone.
 */
package af.base.model;

import af.base.orm.annotation.Column;
import af.base.orm.annotation.Table;

import java.sql.Timestamp;

/**
 * A row of the SEQUENCE table (DDL: af/base/sql/sequence.sql) that SequenceService issues numbers from.
 * UPDATE_DATE_TIME is the version: every update stores a new value and matches the one read.
 */
@Table(name = "SEQUENCE")
public class Sequence {
    /**
     * Key part one: a row is identified by COMPANY_ID and SEQUENCE_ID together, the two arguments
     * Example passes to getDistinctSequence.
     */
    @Column(isPKey = true)
    private String COMPANY_ID;

    @Column(isPKey = true)
    private String SEQUENCE_ID;

    /**
     * Example fills PRE_FIX1 with literal text and type 1, but gives PRE_FIX2 only type 2 and a
     * format, so a row need not fill all three fields of a prefix.
     */
    private String PRE_FIX1;

    private Integer PRE_FIX1_TYPE;

    private String PRE_FIX1_FMT;

    private String PRE_FIX2;

    private Integer PRE_FIX2_TYPE;

    private String PRE_FIX2_FMT;

    /**
     * Boxed, like the other numbers, so a column left NULL reads back as null rather than 0.
     * Example's insert leaves SEQUENCE_NO unset in this way.
     */
    private Long SEQUENCE_NO;

    private Integer SEQUENCE_STEP;

    private Integer SEQUENCE_LENGTH;

    @Column(isVersion = true)
    private Timestamp UPDATE_DATE_TIME;

    public String getCOMPANY_ID() {
	return COMPANY_ID;
    }

    public void setCOMPANY_ID(String cOMPANY_ID) {
	COMPANY_ID = cOMPANY_ID;
    }

    public String getSEQUENCE_ID() {
	return SEQUENCE_ID;
    }

    public void setSEQUENCE_ID(String sEQUENCE_ID) {
	SEQUENCE_ID = sEQUENCE_ID;
    }

    public String getPRE_FIX1() {
	return PRE_FIX1;
    }

    public void setPRE_FIX1(String pRE_FIX1) {
	PRE_FIX1 = pRE_FIX1;
    }

    public Integer getPRE_FIX1_TYPE() {
	return PRE_FIX1_TYPE;
    }

    public void setPRE_FIX1_TYPE(Integer pRE_FIX1_TYPE) {
	PRE_FIX1_TYPE = pRE_FIX1_TYPE;
    }

    public String getPRE_FIX1_FMT() {
	return PRE_FIX1_FMT;
    }

    public void setPRE_FIX1_FMT(String pRE_FIX1_FMT) {
	PRE_FIX1_FMT = pRE_FIX1_FMT;
    }

    public String getPRE_FIX2() {
	return PRE_FIX2;
    }

    public void setPRE_FIX2(String pRE_FIX2) {
	PRE_FIX2 = pRE_FIX2;
    }

    public Integer getPRE_FIX2_TYPE() {
	return PRE_FIX2_TYPE;
    }

    public void setPRE_FIX2_TYPE(Integer pRE_FIX2_TYPE) {
	PRE_FIX2_TYPE = pRE_FIX2_TYPE;
    }

    public String getPRE_FIX2_FMT() {
	return PRE_FIX2_FMT;
    }

    public void setPRE_FIX2_FMT(String pRE_FIX2_FMT) {
	PRE_FIX2_FMT = pRE_FIX2_FMT;
    }

    public Long getSEQUENCE_NO() {
	return SEQUENCE_NO;
    }

    public void setSEQUENCE_NO(Long sEQUENCE_NO) {
	SEQUENCE_NO = sEQUENCE_NO;
    }

    public Integer getSEQUENCE_STEP() {
	return SEQUENCE_STEP;
    }

    public void setSEQUENCE_STEP(Integer sEQUENCE_STEP) {
	SEQUENCE_STEP = sEQUENCE_STEP;
    }

    public Integer getSEQUENCE_LENGTH() {
	return SEQUENCE_LENGTH;
    }

    public void setSEQUENCE_LENGTH(Integer sEQUENCE_LENGTH) {
	SEQUENCE_LENGTH = sEQUENCE_LENGTH;
    }

    public Timestamp getUPDATE_DATE_TIME() {
	return UPDATE_DATE_TIME;
    }

    public void setUPDATE_DATE_TIME(Timestamp uPDATE_DATE_TIME) {
	UPDATE_DATE_TIME = uPDATE_DATE_TIME;
    }

}
