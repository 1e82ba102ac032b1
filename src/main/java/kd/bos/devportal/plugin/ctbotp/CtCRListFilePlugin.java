/*
 * A list file plugin whose file utility uses type "ctcr" and whose Git type is "botp_cr".
 */
package kd.bos.devportal.plugin.ctbotp;

public class CtCRListFilePlugin extends CtBOTPListFilePlugin {
    @Override
    protected CtBOTPFileUtil createFileUtil() {
        CtBOTPFileUtil fileUtil = new CtBOTPFileUtil("ctcr");
        return fileUtil;
    }

    @Override
    protected String getBotpTypeForGit() {
        return "botp_cr";
    }
}
