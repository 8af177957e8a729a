/*
 * Holds mail connection settings and one message's content in one mutable bean. Lombok's @Data
 * generates the accessors, equals, hashCode and toString. Ports are strings, and mail_to holds
 * several recipients.
 */
package af.base.model.mail;

import java.util.Date;

import lombok.Data;

@Data
public class Mail {

	private String smtp_host;
	private String port;
	private String socketFactory_port;
	private boolean smtp_auth;
	private boolean debug; //java mail debugging
	private boolean fallback;
	private boolean ssl;
	private String store_protocol; //imaps or imap
	private String transport_protocol; //smtps or smtp
	private String username;
	private String password;
	private String mail_from;
	private String[] mail_to;
	private String mail_subject;
	private String mail_text;
	private Date mail_send_date;
	
}
