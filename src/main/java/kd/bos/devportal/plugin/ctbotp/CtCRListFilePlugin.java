/*
 * A list file plugin whose file utility uses type "ctcr" and whose Git type is "botp_cr".
 */
package kd.bos.devportal.plugin.ctbotp;

public class CtCRListFilePlugin extends CtBOTPListFilePlugin {
    @Override
    protected CtBOTPFileUtil createFileUtil() {
        return new CtBOTPFileUtil(CtBOTPFileUtil.Type_ConvertRule);
    }

    @Override
    protected String getBotpTypeForGit() {
        return "botp_cr";
    }
}
