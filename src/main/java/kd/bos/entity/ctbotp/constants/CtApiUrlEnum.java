package kd.bos.entity.ctbotp.constants;

/** The open APIs one tenant calls on another, by path relative to the API base URL. */
public enum CtApiUrlEnum {
    GETMAINENTITYINFO("/ctbotp/getMainEntityInfo"),
    GETAUTOMATCHFIELDS("/ctbotp/getAutoMatchFields"),
    GETFIELDCAPTION("/ctbotp/getFieldCaption"),
    BUILDENTITYKEYS("/ctbotp/buildEntityKeys"),
    SYNCRULE("/ctbotp/syncRule"),
    DELETERULES("/ctbotp/deleteRules"),
    SYNCTENANTPATH("/ctbotp/syncTenantPath"),
    SAVEBILLS("/ctbotp/saveBills"),
    LINKDOWN("/ctbotp/linkDown"),
    QUERYRESULT("/ctbotp/queryResult"),
    LOOKSIGN("/ctbotp/lookSign");

    private final String url;

    CtApiUrlEnum(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
