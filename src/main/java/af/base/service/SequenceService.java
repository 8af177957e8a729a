/*
 * Builds the next sequence number for a company and sequence ID by reading a stored Sequence row,
 * advancing or resetting its counter, writing the row back and adding its prefixes. The daoId
 * overload looks up a BaseDao bean by name and hands it to the overload that does the read,
 * compute and update. When the row is missing, or the update does not touch exactly one row, the
 * result is null.
 */
package af.base.service;

import af.base.dao.BaseDao;
import af.base.model.Sequence;
import af.base.util.ApplicationContextUtil;
import af.base.util.StringUtil;

import java.util.Date;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SequenceService {
	//initial type
	public static final Integer INITIAL_TYPE_NO_USE = 0;
	public static final Integer INITIAL_TYPE_STRING = 1;
	public static final Integer INITIAL_TYPE_DATE = 2;
	
	public static final String INITIAL_YYYY = "YYYY";
	public static final String INITIAL_YY = "YY";
	public static final String INITIAL_MM = "MM";
	public static final String INITIAL_DD = "DD";
	
	/**
	 * REQUIRES_NEW commits the counter apart from any caller transaction, and synchronized makes
	 * calls on this instance run one at a time.
	 */
	@Transactional(value = "main.tx", propagation = Propagation.REQUIRES_NEW)
	public synchronized String getDistinctSequence(String companyId, String sequenceId) {
		return getNextSequence(companyId, sequenceId, "main.baseDao");
	}
	
	public String getNextSequence(String companyId, String sequenceId, String daoId) {
		BaseDao dao = (BaseDao)ApplicationContextUtil.getObject(daoId);
		return getNextSequence(companyId, sequenceId, dao);
	}
	
	/**
	 * 获取序列号
	 * @param companyId - 公司ID
	 * @param sequenceId - 序列表ID
	 * @param dao
	 * @return String 
	 */
	public String getNextSequence(String companyId, String sequenceId, BaseDao dao) {
		String strSequenceNo = null;
		Sequence seq = new Sequence();
		seq.setCOMPANY_ID(companyId);
		seq.setSEQUENCE_ID(sequenceId);
		seq = dao.find(seq);
		
		if(seq == null) return strSequenceNo;
		
		String strPRE_FIX1 = seq.getPRE_FIX1();
		Integer intPRE_FIX1_TYPE = seq.getPRE_FIX1_TYPE();
		String strPRE_FIX1_FMT = seq.getPRE_FIX1_FMT();
		
		String strPRE_FIX2 = seq.getPRE_FIX2();
		Integer intPRE_FIX2_TYPE = seq.getPRE_FIX2_TYPE();
		String strPRE_FIX2_FMT = seq.getPRE_FIX2_FMT();
		
		Long intSEQUENCE_NO = seq.getSEQUENCE_NO();
		Integer intSTEP = seq.getSEQUENCE_STEP();
		if(intSTEP==null){intSTEP=0;}
		Integer intLength = seq.getSEQUENCE_LENGTH();
		String strPRE_FIX1temp = strPRE_FIX1;
		boolean bolPre1 = false;
		String strPRE_FIX2temp = strPRE_FIX2;
		boolean bolPre2 = false;
		
		Date dtTime = new Date();
		String strYYYY = String.format("%tY", dtTime);
		String strYY = String.format("%ty", dtTime);
		String strMM = String.format("%tm", dtTime);
		String strDD = String.format("%td", dtTime);
		
		// YYYY is replaced before YY so a four-digit token is not eaten as two YY tokens. A
		// changed expansion, such as YYMM moving to a new month, marks the prefix as new and
		// resets the counter below.
		if(INITIAL_TYPE_DATE.equals(intPRE_FIX1_TYPE)&&!StringUtil.isBlank(strPRE_FIX1_FMT)){
			strPRE_FIX1_FMT = strPRE_FIX1_FMT.replace(INITIAL_YYYY,strYYYY);
			strPRE_FIX1_FMT = strPRE_FIX1_FMT.replace(INITIAL_YY,strYY);
			strPRE_FIX1_FMT = strPRE_FIX1_FMT.replace(INITIAL_MM,strMM);
			strPRE_FIX1_FMT = strPRE_FIX1_FMT.replace(INITIAL_DD,strDD);
			if(!strPRE_FIX1_FMT.equals(strPRE_FIX1)){
				bolPre1 = true;
				strPRE_FIX1temp = strPRE_FIX1_FMT;
			}
		}
		if(INITIAL_TYPE_DATE.equals(intPRE_FIX2_TYPE)&&!StringUtil.isBlank(strPRE_FIX2_FMT)){
			strPRE_FIX2_FMT = strPRE_FIX2_FMT.replace(INITIAL_YYYY,strYYYY);
			strPRE_FIX2_FMT = strPRE_FIX2_FMT.replace(INITIAL_YY,strYY);
			strPRE_FIX2_FMT = strPRE_FIX2_FMT.replace(INITIAL_MM,strMM);
			strPRE_FIX2_FMT = strPRE_FIX2_FMT.replace(INITIAL_DD,strDD);
			if(!strPRE_FIX2_FMT.equals(strPRE_FIX2)){
				bolPre2 = true;
				strPRE_FIX2temp = strPRE_FIX2_FMT;
			}
		}
		// The count restarts at 1 when a date prefix changed or no count is stored. Otherwise the
		// step is added, with a null step counting as 0, so 41 with step 1 gives 42.
		if(bolPre1||bolPre2||intSEQUENCE_NO==null){
			intSEQUENCE_NO = 1L;
		}else{
			intSEQUENCE_NO += intSTEP;
		}
		
		seq.setPRE_FIX1(strPRE_FIX1temp);
		seq.setPRE_FIX2(strPRE_FIX2temp);
		seq.setSEQUENCE_NO(intSEQUENCE_NO);
		// The where fields include UPDATE_DATE_TIME, so the write only lands on the row as it was
		// read.
		int intUpdate = dao.updateFree(false, seq,
				new String[]{"PRE_FIX1", "PRE_FIX2", "SEQUENCE_NO", "UPDATE_DATE_TIME"} // 只更新的属性
				, "COMPANY_ID", "SEQUENCE_ID", "UPDATE_DATE_TIME"); //where属性
		
		if(intUpdate !=1){ return strSequenceNo; }
		
		if(intLength != null){
			// Zero-pads to the stored length, so length 5 and count 42 give 00042.
			strSequenceNo = String.format("%0"+ intLength + "d", intSEQUENCE_NO);
		} else {
			strSequenceNo = intSEQUENCE_NO.toString();
		}
		
		// PRE_FIX2 goes on first and PRE_FIX1 in front of it, giving for example AB + X + 00042 =
		// ABX00042. A prefix whose type is INITIAL_TYPE_NO_USE is left out.
		if(strPRE_FIX2temp != null && !INITIAL_TYPE_NO_USE.equals(intPRE_FIX2_TYPE)){
			strSequenceNo =  strPRE_FIX2temp + strSequenceNo;
		}
		
		if(strPRE_FIX1temp != null && !INITIAL_TYPE_NO_USE.equals(intPRE_FIX1_TYPE)){
			strSequenceNo =  strPRE_FIX1temp + strSequenceNo;
		}
		
		return strSequenceNo;
	}
	
}
