/*
 * Mutable holder for four strings with plain getters and setters, no validation, and every field
 * null until set. Accessor names keep the upper-case field names, so JavaBeans introspection
 * derives property names such as TX_ID.
 */
package af.base.model;

public class CmdModel {
    private String TX_ID;

    private String DEVICE_ID;

    private String CMD_KEY;

    private String CMD_CONTENT;

    public String getTX_ID() {
	return TX_ID;
    }

    public void setTX_ID(String tX_ID) {
	TX_ID = tX_ID;
    }

    public String getDEVICE_ID() {
	return DEVICE_ID;
    }

    public void setDEVICE_ID(String dEVICE_ID) {
	DEVICE_ID = dEVICE_ID;
    }

    public String getCMD_KEY() {
	return CMD_KEY;
    }

    public void setCMD_KEY(String cMD_KEY) {
	CMD_KEY = cMD_KEY;
    }

    public String getCMD_CONTENT() {
	return CMD_CONTENT;
    }

    public void setCMD_CONTENT(String cMD_CONTENT) {
	CMD_CONTENT = cMD_CONTENT;
    }

}
