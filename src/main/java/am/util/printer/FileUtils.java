/*
 * Returns the app's private storage directory, preferring external storage and falling back to
 * internal files when external storage is unavailable.
 */
package am.util.printer;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * 返回外部私有存储目录(卸载清除)，没有则返回内部私有目录(卸载清除)
     */
    public static File getExternalFilesDir(Context context, String type){
        File dir = context.getExternalFilesDir(type);
        if(dir == null)
            dir = context.getFilesDir();
        return dir;
    }

}
