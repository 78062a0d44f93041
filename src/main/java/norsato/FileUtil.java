/*
 * Resolves where each phone brand's recorder stores audio and wraps the gallery library's backup
 * copy, fixing up the file name when a backup is restored.
 */
package norsato;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 录音备份用的文件工具，拷贝部分交给 gallerylib.FileUtil。
 */
public class FileUtil {

    /**
     * 各品牌系统录音机的保存目录 (外部存储下)，brandNum 同 SystemUtil.getDeviceNum。
     */
    public static String getRecordPath(int brandNum, String model) {
        String folder;
        // Unknown brand numbers fall through to the default folder; for example, 6 gives <external
        // storage>/Record/SoundRecord.
        switch (brandNum) {
            case 1: // 小米
                folder = "MIUI/sound_recorder";
                break;
            case 2: // 华为
            case 3: // 荣耀
            case 8: // 三星
                folder = "Sounds";
                break;
            case 5: // vivo
                folder = "Record";
                break;
            case 6: // 一加
                folder = "Record/SoundRecord";
                break;
            default: // OPPO、摩托罗拉等
                folder = "Recordings";
                break;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folder;
    }

    /**
     * copyFileTip 0：备份为 destDir/原名.bac，文件前写入 aesEncryption；
     * copyFileTip 1：恢复，去掉前缀，写回原名 (去掉末尾的 ".bac")。
     */
    public static boolean copyFileToDirEndWithBac(String srcFile, String destDir, String aesEncryption, int copyFileTip, Context context) {
        boolean ok = com.norlenia.gallerylib.FileUtil.copyFileToDirEndWithBac(srcFile, destDir, aesEncryption, copyFileTip, context);
        if (copyFileTip != 1) {
            return ok;
        }
        // gallerylib 总是在目标名后加 ".bac"，恢复时改回原名
        String name = new File(srcFile).getName();
        // Restoring a.m4a.bac: the library writes a.m4a.bac.bac, which is then renamed to a.m4a.
        File copied = new File(destDir, name + ".bac");
        File target = new File(destDir, name.endsWith(".bac") ? name.substring(0, name.length() - 4) : name);
        // The rename is tried only after a successful copy, and a failed rename also returns
        // false.
        return ok && copied.renameTo(target);
    }

    public static void notifySystemToScan(Context context, String name) {
        com.norlenia.gallerylib.FileUtil.notifySystemToScan(context, name);
    }
}
