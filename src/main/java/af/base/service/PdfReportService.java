/*
 * Turns a FreeMarker template and a data map into a PDF file and returns the file's path.
 * exportToFile first makes sure the template and the font have been copied from their resource
 * folders into temporaryFolder. It then renders the template from that folder to an XHTML string,
 * and iText's XML worker lays the string out into a new file in exportFolder using only the copied
 * font. Copied pairs are remembered in a concurrent map keyed by template and font, so the copy
 * runs once per pair; templates under "tmp/" are copied again on every call.
 */
package af.base.service;

import af.base.exception.ReportException;
import af.base.util.ApplicationContextUtil;
import af.base.util.FileUtil;
import af.base.util.StringUtil;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerFontProvider;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service
public class PdfReportService {
	protected static Log log = LogFactory.getLog(PdfReportService.class);
	
	/**
	 * The key is templateName + "/" + font; a present entry means that pair has already been
	 * copied to temporaryFolder.
	 */
	private Map<String, PdfTemplate> templateMap;

	/**
	 * 模板存放文件夹
	 */
	protected String templateFolder;

	/**
	 * 字体存放文件夹
	 */
	protected String fontFolder;

	/**
	 * 导出临时文件夹名
	 */
	protected String exportFolder;

	/**
	 * 临时文件夹
	 */
	protected String temporaryFolder;

	/**
	 * @param templateFolder
	 *            模板存放文件夹
	 */
	public void setTemplateFolder(String templateFolder) {
		this.templateFolder = templateFolder;
	}

	/**
	 * @param fontFolder
	 *            字体存放文件夹设置
	 */
	public void setFontFolder(String fontFolder) {
		this.fontFolder = fontFolder;
	}

	/**
	 * @param exportFolder
	 *            导出临时文件夹名设置
	 */
	public void setExportFolder(String exportFolder) {
		this.exportFolder = exportFolder;
	}

	/**
	 * @param temporaryFolder
	 *            临时文件夹设置
	 */
	public void setTemporaryFolder(String temporaryFolder) {
		this.temporaryFolder = temporaryFolder;
	}

	public PdfReportService() {
		templateMap = new ConcurrentHashMap<String, PdfTemplate>();
	}

	/**
	 * @param data
	 *            导出数据
	 * @param templateName
	 *            导出模板
	 * @param font
	 *            字体文件名
	 * @return 导出后文件路径
	 */
	public String exportToFile(Map<String, Object> data, String templateName, String font) {
		// 初始化模板
		getPdfTemplate(templateName, font);
		// Rendering reads the template from temporaryFolder, so it depends on the copy made by
		// getPdfTemplate just before.
		String content = freeMarkerRender(data, templateName);
		// Each export writes a file of its own, exportFolder/template_<UUID>.pdf.
		return createPdf(content, "template_" + UUID.randomUUID() + ".pdf", font);
	}
	
    /** 
     * 利用freemarker生成静态页面 
     * @param data 传入的变量 
     * @param templateName 模板名称 
     */
    private String freeMarkerRender(Map<String, Object> data,String templateName){  
        Writer out = new StringWriter();
        // A new configuration on each call shares no template cache between exports, so the
        // freshly copied file is the one read.
        Configuration freemarkerCfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        try{  
        	// templateName resolves relative to temporaryFolder, where PdfTemplate wrote it under
        	// the same relative name.
        	freemarkerCfg.setDirectoryForTemplateLoading(new File(temporaryFolder));
        	// 取得模板并输出到字符串
        	Template template = freemarkerCfg.getTemplate(templateName);
            template.process(data, out);  
            out.flush();  
            return out.toString();  
        }catch(Exception e){
        	log.error(e.getMessage(), e);
            // Any failure, such as a missing template or a variable the data map lacks, reaches
            // the caller as ReportException.
            throw new ReportException(e);
        } finally {
        	if (out != null) {
        		try {
					out.close();
				} catch (Exception e) {
				}
        	}
        }
    }
    
	/**
	 * PDF生成
	 * @param content
	 */
    private String createPdf(String content, String dest, String font)  {
        Document document = new Document();
        // exportFolder gets a trailing slash when it needs one before the unique file name is
        // appended.
        String retDest = StringUtil.addSlashToEnd(exportFolder) + dest;
        PdfWriter writer = null;
        try {
            writer = PdfWriter.getInstance(document, new FileOutputStream(retDest));
            document.open();
            // DONTLOOKFORFONTS stops the provider from scanning system fonts, so only the font
            // registered next is available. The content is encoded as UTF-8 and the parser is told
            // UTF-8, so both sides agree on non-ASCII text.
            XMLWorkerFontProvider fontImp = new XMLWorkerFontProvider(XMLWorkerFontProvider.DONTLOOKFORFONTS);
            // 设置输出字体
            fontImp.register(StringUtil.addSlashToEnd(this.temporaryFolder) + font);
            // 直接从流生成PDF
            XMLWorkerHelper.getInstance().parseXHtml(writer, document, new ByteArrayInputStream(content.getBytes("UTF-8")), null,
            		Charset.forName("UTF-8"), fontImp);
        } catch (Exception e) {
        	log.error(e.getMessage(), e);
        	throw new ReportException(e);
        } finally {
            // Closing the document finishes the PDF output on both the success and the failure
            // path.
            document.close();
        }
        return retDest;
    }
	
	/**
	 * 从模板Map中取得模板信息，如没有则创建模板
	 * @param templateName 模板名称
	 * @param font 字体文件名
	 * @return 模板对象
	 */
	private PdfTemplate getPdfTemplate(String templateName, String font) {
		// The cache is keyed by template name and font, so a later call with another font copies
		// that font too.
		PdfTemplate template = templateMap.get(templateName + "/" + font);
		// A miss creates the template, which performs the copy; "tmp/" templates are never stored,
		// so they miss and are copied every time.
		if (template == null) {
			template = new PdfTemplate(templateName, font);
			if (!templateName.startsWith("tmp/")) {
				// 临时模板不存入MAP
				templateMap.put(templateName + "/" + font, template);
			}
		}
		return template;
	}

	/**
	 * 模板内部类
	 */
	private class PdfTemplate {

		/**
		 * 构造函数：将模板和字体复制到临时文件夹
		 * 
		 * @param templateName 模板名称
		 * @param font 字体文件名
		 */
		public PdfTemplate(String templateName, String font) {
			log.info("PdfTemplate init start: " + templateName);
			// Both sources are resolved through the Spring application context, so the folders may
			// be any location getResource accepts, such as a "classpath:" prefix.
			String templatePath = StringUtil.addSlashToEnd(templateFolder) + templateName;
			String fontPath = StringUtil.addSlashToEnd(fontFolder) + font;
			InputStream templateStream = null;
			InputStream fontStream = null;
			try {
				templateStream = ApplicationContextUtil.getContext().getResource(templatePath).getInputStream();
				// The copy keeps templateName as its relative path under temporaryFolder, which is
				// where freeMarkerRender and createPdf look for it.
				FileUtil.inputStreamToFile(templateStream, StringUtil.addSlashToEnd(temporaryFolder) + templateName);
				fontStream = ApplicationContextUtil.getContext().getResource(fontPath).getInputStream();
				FileUtil.inputStreamToFile(fontStream, StringUtil.addSlashToEnd(temporaryFolder) + font);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// The exception leaves the constructor before getPdfTemplate stores the instance,
				// so the pair is copied again on the next export.
				throw new ReportException(e);
			} finally {
				if (fontStream != null) {
					try {
						fontStream.close();
					} catch (Exception e) {
					}
				}
				if (templateStream != null) {
					try {
						templateStream.close();
					} catch (Exception e) {
					}
				}
			}
			log.info("PdfTemplate init end: " + templateName);
		}
	}
}
