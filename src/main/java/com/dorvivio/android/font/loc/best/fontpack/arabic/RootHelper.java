/*
 * Replaces the device's system sans-serif fonts with fonts bundled in the app's assets, using a
 * root shell. backup() copies the asset folders "fonts" and "original" into private folders under
 * the app's files directory and copies the current system fonts to a folder on external storage.
 * installFont() then remounts the /system partition read-write, overwrites DroidSans.ttf and
 * Roboto-Regular.ttf through su, sets mode 644 and remounts read-only. Every shell command goes
 * through the inner SH class, which starts a shell, hands it one command and gathers its exit code
 * and output in a CommandResult. installFont relies on backup having filled the private folders,
 * because a missing source file makes a replacement fail.
 */
package com.dorvivio.android.font.loc.best.fontpack.arabic;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class RootHelper {

    private static final String TAG = "com.dorvivio.android.font.loc.best.fontpack.arabic.root";

    public static final String DESTINATION = "/system/fonts";
    /**
     * Compared with the running SDK level in getFonts.
     */
    public static final int ICS_SDK = Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    public Context ctx;

    /**
     * sh starts a plain shell and su a root shell; neither runs anything until a command is
     * issued.
     */
    public SH sh;
    public SH su;
    /**
     * Null until the first su check, then holds that check's outcome, including a failed one.
     */
    private Boolean can_su;

    /**
     * Takes the first whitespace-free token of a mount line whose later token is exactly "/system"
     * followed by whitespace; for "/dev/block/mmcblk0p9 /system ext4 ro 0 0" group 1 is
     * "/dev/block/mmcblk0p9". matches() needs the whole line, so a line ending right after
     * "/system", or a "/system_ext" entry, does not match.
     */
    public static final Pattern MOUNT_SYSTEM_PATTERN = Pattern.compile("([^\\s]*)\\s.*(/system)\\s.*");

    /**
     * exit_value is null when the shell could not start or waiting was interrupted; stdout and
     * stderr are null when nothing was readable.
     */
    public class CommandResult {
        public final String stdout;
        public final String stderr;
        public final Integer exit_value;
        CommandResult(Integer exit_value_in, String stdout_in, String stderr_in) {
            exit_value = exit_value_in;
            stdout = stdout_in;
            stderr = stderr_in;
        }
        CommandResult(Integer exit_value_in) {
            this(exit_value_in, null, null);
        }
        /**
         * A null exit code counts as failure, so a command that never ran is never treated as
         * successful.
         */
        public boolean success() {
            return exit_value != null && exit_value == 0;
        }
    }
    public RootHelper(Context ctx) {
        this.ctx = ctx;
        sh = new SH("sh");
        su = new SH("su");
    }

    public boolean canSU() {
        return canSU(false);
    }

    /**
     * Runs "id" as root once and caches whether it exited with 0; later calls reuse the cached
     * answer, even a false one, unless force_check asks for a new run.
     */
    public boolean canSU(boolean force_check) {
        if (can_su == null || force_check) {
            CommandResult r = su.runWaitFor("id");
            StringBuilder out = new StringBuilder();
            if (null != r.stdout) {
                out.append(r.stdout).append(" ; ");
            }
            if (null != r.stderr) {
                out.append(r.stderr);
            }
            Log.v(TAG, "canSU() su[" + r.exit_value + "]: " + out);
            can_su = r.success();
        }

        return can_su;
    }

    /**
     * The first call may block while the su check runs.
     */
    public SH suOrSH() {
        return canSU() ? su : sh;
    }

    /**
     * A name containing "DroidSans" restores both system fonts from their same-named copies in the
     * originaltmp folder. Any other name must be a bare file name from the tmp folder, and that
     * one file is written over both targets. Returns true only when a /system partition was found
     * and both replacements succeeded.
     */
    public boolean installFont(String fontName) {
        boolean result = false;
        // Looked up here only to stop early; replaceSystemFont looks the partition up again for
        // each file.
        String system = getSystemPartition();
        if (null == system) {
            Log.w(TAG, "Cannot find out which partion is mounted on /system");
        } else {
            boolean r1 = false, r2 = false;

            if (fontName.contains("DroidSans")) {
                r1 = replaceSystemFont(getOriginalTmpFontFolder() + "/DroidSans.ttf", DESTINATION + "/" + "DroidSans.ttf");
                r2 = replaceSystemFont(getOriginalTmpFontFolder() + "/Roboto-Regular.ttf", DESTINATION + "/" + "Roboto-Regular.ttf");
            } else {
                // File.getName() equals the input only when it has no path separator, so "a/b.ttf"
                // (name "b.ttf") is rejected; ".." is refused separately because it has no
                // separator.
                if (!new File(fontName).getName().equals(fontName) || "..".equals(fontName)) {
                    Log.w(TAG, "Invalid font name: " + fontName);
                    return false;
                }
                r1 = replaceSystemFont(getTmpFontFolder() + "/" + fontName, DESTINATION + "/" + "DroidSans.ttf");
                r2 = replaceSystemFont(getTmpFontFolder() + "/" + fontName, DESTINATION + "/" + "Roboto-Regular.ttf");
            }

            result = r1 & r2;

        }

        return result;

    }

    /**
     * Remounts /system read-write, copies source over destination, sets mode 644, then remounts
     * read-only. Returns false when source is not a regular file or any step throws. When
     * destination does not exist, nothing is copied, yet the partition is still remounted both
     * ways and true is returned.
     */
    private boolean replaceSystemFont(String source, String destination) {
        boolean result = false;
        StringBuilder log = new StringBuilder();

        File orFile = new File(source);
        if (!orFile.isFile()) {
            Log.d("-----1.000", "Not file..." + orFile.toString());
        } else {
            try {
                String system = getSystemPartition();
                String cmd = "mount -o remount,rw " + shellQuote(system) + " /system";
                log.append(cmd).append("\n");

                Log.d("-----1", cmd);
                // A failed command is run a second time and only that second result goes to check,
                // which throws with its stderr; the outer catch then returns false.
                if (!su.runWaitFor(cmd).success()) {
                    check(su.runWaitFor(cmd));
                }

                File desFile = new File(destination);
                Log.d("-----1.2", desFile.toString());

                if (desFile.isFile()) {
                    // Shell redirection writes into the existing file rather than creating a new
                    // one, so its owner stays the same.
                    cmd = "cat " + shellQuote(source) + " > " + shellQuote(destination);
                    log.append(cmd).append("\n");

                    Log.d("-----2", cmd);
                    if (!su.runWaitFor(cmd).success()) {
                        check(su.runWaitFor(cmd));
                    }

                    cmd = "chmod 644  " + shellQuote(destination);
                    log.append(cmd).append("\n");
                    Log.d("-----3", cmd);
                    if (!su.runWaitFor(cmd).success()) {
                        check(su.runWaitFor(cmd));
                    }
                }

                // A failed read-only remount also makes the method return false, even though the
                // font was already written.
                try {
                    cmd = "mount -o remount,ro " + shellQuote(system) + " /system";
                    log.append(cmd).append("\n");

                    Log.d("-----5", cmd);
                    check(su.runWaitFor(cmd));
                } catch (Exception ex) {
                    Log.w(TAG, "Cannot mount /system ro :(", ex);
                    return result;
                }
            } catch (Exception ex) {
                Log.w(TAG, String.valueOf(ex.getMessage()));
                return result;
            }
            Log.d("-----", log.toString());
            result = true;
        }

        return result;
    }

    /**
     * Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen); for example it's becomes 'it'\''s'. A null argument becomes 'null'.
     */
    private static String shellQuote(String s) {
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    /**
     * Runs "mount" as root and returns the device of the first line that matches
     * MOUNT_SYSTEM_PATTERN. When su produced no stdout, StringReader throws on the null text, and
     * that is logged with null returned, the same as when no line matches.
     */
    private String getSystemPartition() {
        CommandResult cr = su.runWaitFor("mount");
        String data = cr.stdout;

        try {
            LineNumberReader mountReader = new LineNumberReader(new StringReader(data));
            for (;;) {
                String line = mountReader.readLine();
                if (line == null) {
                    break;
                }

                Matcher m = MOUNT_SYSTEM_PATTERN.matcher(line);
                if (m.matches()) {
                    return m.group(1);
                }
            }

        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * Builds the external storage path plus the package name; for example
     * "/storage/emulated/0/com.x" becomes "/storage/emulated/legacy/com.x" when external storage
     * is a directory.
     */
    private String getBackupFolder() {

        String folder = Environment.getExternalStorageDirectory() + "/" + ctx.getPackageName();

        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        if (externalStorageDirectory.isDirectory()) {
            // Replaces the hardcoded user id folder "/0/" in the path with "/legacy/".
            folder = folder.replace("/0/", "/legacy/");
        }
        return folder;
    }

    /**
     * Holds the copies of the asset "fonts" folder that installFont picks by name.
     */
    private String getTmpFontFolder() {
        return new File(ctx.getFilesDir(), "tmp").getPath();
    }

    /**
     * Holds the copies of the asset "original" folder used to restore the stock fonts.
     */
    private String getOriginalTmpFontFolder() {
        return new File(ctx.getFilesDir(), "originaltmp").getPath();
    }

    /**
     * Names in the asset "fonts" folder; an exception while listing leaves the list empty.
     */
    ArrayList<String> getNewFonts() {
        ArrayList<String> fonts = new ArrayList<String>();
        String[] lsfonts = new String[] {};

        try {
            lsfonts = ctx.getAssets().list("fonts");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        for (String afont : lsfonts) {

            Log.d(ctx.getPackageName(), "11----->" + afont);
            fonts.add(afont);
        }
        return fonts;

    }

    /**
     * Same as getNewFonts but for the asset "original" folder.
     */
    ArrayList<String> getOriginalFonts() {
        ArrayList<String> fonts = new ArrayList<String>();
        String[] lsfonts = new String[] {};

        try {
            lsfonts = ctx.getAssets().list("original");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        for (String afont : lsfonts) {

            Log.d(ctx.getPackageName(), "12----->" + afont);
            fonts.add(afont);
        }
        return fonts;

    }

    /**
     * DroidSans.ttf is always listed; the condition is true exactly when Roboto-Regular.ttf exists
     * in /system/fonts, whatever the SDK level.
     */
    ArrayList<String> getFonts() {
        ArrayList<String> fonts = new ArrayList<String>();

        fonts.add("DroidSans.ttf");

        String oldSansSerif = "Roboto-Regular.ttf";
        File osFile = new File("/system/fonts/" + oldSansSerif);

        if ((Build.VERSION.SDK_INT < ICS_SDK || osFile.exists()) && osFile.exists()) {
            fonts.add(oldSansSerif);
        }
        return fonts;

    }

    /**
     * Creates the backup, tmp and originaltmp folders with single-level mkdir, so each parent must
     * already exist. Only the backup folder is checked for writability; if it is unusable nothing
     * is copied and false is returned.
     */
    public boolean backup() {
        boolean result = true;

        File backupFolder = new File(getBackupFolder());
        backupFolder.mkdir();

        Log.d(ctx.getPackageName(), "Creating.... " + backupFolder);

        File tmpFolder = new File(getTmpFontFolder());
        tmpFolder.mkdir();

        Log.d(ctx.getPackageName(), "Creating.... " + tmpFolder);

        File orTmpFolder = new File(getOriginalTmpFontFolder());
        orTmpFolder.mkdir();

        Log.d(ctx.getPackageName(), "Creating.... " + orTmpFolder);

        boolean canWriteBackup = backupFolder.isDirectory() && backupFolder.canWrite();
        if (canWriteBackup) {

            InputStream in = null;
            OutputStream out = null;

            try {
                // Every copy loop skips a target that already exists, so repeated calls keep the
                // first copies, including the first backup of the system fonts.
                for (String fontArab : getNewFonts()) {

                    Log.d(ctx.getPackageName(), "1----->" + fontArab);

                    in = ctx.getApplicationContext().getAssets().open("fonts/" + fontArab);

                    File outFile = new File(getTmpFontFolder() + "/" + fontArab);
                    if (outFile.exists()) {
                        IOUtils.closeQuietly(in);
                        continue;
                    }
                    out = new FileOutputStream(outFile);

                    IOUtils.copy(in, out);
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);

                }

                for (String originalFont : getOriginalFonts()) {

                    Log.d(ctx.getPackageName(), "2----->" + originalFont);

                    in = ctx.getApplicationContext().getAssets().open("original/" + originalFont);

                    File outFile = new File(getOriginalTmpFontFolder() + "/" + originalFont);
                    if (outFile.exists()) {
                        IOUtils.closeQuietly(in);
                        continue;
                    }
                    out = new FileOutputStream(outFile);

                    IOUtils.copy(in, out);
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);

                }

                for (String systemFont : getFonts()) {

                    Log.d(ctx.getPackageName(), "3----->" + systemFont);

                    File f = new File("/system/fonts/" + systemFont);

                    // System fonts absent on this device are skipped rather than failing the
                    // backup.
                    if (!f.exists()) continue;

                    in = new FileInputStream(f);

                    File outFile = new File(getBackupFolder() + "/" + systemFont);
                    if (outFile.exists()) {
                        IOUtils.closeQuietly(in);
                        continue;
                    }
                    out = new FileOutputStream(outFile);

                    IOUtils.copy(in, out);
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);

                }

            } catch (Exception e) {
                Log.w(TAG, TAG + e);

                if (null != e) {
                    e.printStackTrace();
                }
                result = false;
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }

            if (result) {
                Log.d(TAG, "Fonts were copied into the " + backupFolder);
            }

        } else {
            result = false;
        }

        return result;
    }
    /**
     * Throws with the command's stderr as its message, which may be null.
     */
    private static void check(CommandResult cr) throws Exception {
        if (!cr.success()) {
            throw new Exception(cr.stderr);
        }
    }

    /**
     * Runs system shell commands
     **/
    public class SH {

        /**
         * Program name given to Runtime.exec, "sh" or "su" in this class's use.
         */
        private String SHELL = "sh";

        public SH (String SHELL_in) {
            SHELL = SHELL_in;
        }
        /**
         * Starts the shell and passes it the provided command; returns the process or null on failure.
         */

        public Process run(String s) {

            Process process = null;
            try {

                process = Runtime.getRuntime().exec(SHELL);
                DataOutputStream toProcess = new DataOutputStream(process.getOutputStream());

                toProcess.writeBytes("exec " + s + "\n");
                toProcess.flush();
                toProcess.close();

            } catch(Exception e) {
                Log.e(TAG, "Exception while trying to run: '" + s + "' " + e.getMessage());
                process = null;
            }
            return process;
        }

        /**
         * Reads only what available() reports at the moment of the call and joins the lines with
         * "\n"; returns null when nothing is available.
         */
        private String getStreamLines(InputStream is) {
            String out = null;
            StringBuffer buffer = null;
            DataInputStream dis = new DataInputStream(is);

            try {
                if (dis.available() > 0) {
                    buffer = new StringBuffer(dis.readLine());
                    while(dis.available() > 0) {
                        buffer.append("\n").append(dis.readLine());
                    }
                }
                dis.close();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
            if (buffer != null) {
                out = buffer.toString();
            }
            return out;
        }

        /**
         * Waits for the process to exit before reading its stdout and stderr. If run failed, the
         * result has null in every field.
         */
        public CommandResult runWaitFor(String s) {
            Process process = run(s);
            Integer exit_value = null;
            String stdout = null;
            String stderr = null;
            if (process != null) {
                try {
                    exit_value = process.waitFor();

                    stdout = getStreamLines(process.getInputStream());
                    stderr = getStreamLines(process.getErrorStream());
                    process.destroy();

                } catch(InterruptedException e) {
                    Log.e(TAG, "runWaitFor " + e.toString());
                } catch(NullPointerException e) {
                    Log.e(TAG, "runWaitFor " + e.toString());
                }
            }
            return new CommandResult(exit_value, stdout, stderr);
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private boolean SDpresent(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

}
