package af.base.service;

/**
 * 伪词生成服务
 */
public interface IFakeWordService {

	/**
	 * 替换文本词为伪词
	 */
	String replaceFakeWord(String text);

	/**
	 * 替换附件
	 */
	byte[] replaceFakeAttachment(String text);
}
