package be.syvirex.m.util;

import android.content.res.AssetManager;

import be.syvirex.m.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsUtils {

    /**
     * @return the whole asset file decoded as UTF-8, or null when it cannot be read
     */
    public static String readAsset(AssetManager assetManager, String fileName) {
        InputStream in = null;
        try {
            in = assetManager.open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.e("TWH", "Cannot read asset " + fileName, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do, the content is already read
                }
            }
        }
    }
}
