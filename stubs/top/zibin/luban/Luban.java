// Stand-in for the Luban image compressor, which no registry here serves: the builder calls that
// ImageToolsModule makes, doing the work itself (decode, scale down a large image, encode as JPEG,
// write the file).
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Luban {

    /** An image whose longer side is above this is halved until it fits. */
    private static final int MAX_SIDE = 1280;
    private static final int DEFAULT_QUALITY = 60;

    /**
     * The context is ignored in this stub, so a builder without setTargetDir writes to a path
     * relative to the working directory, unlike Luban, which falls back to a cache folder taken
     * from the context.
     */
    public static Builder with(Context context) {
        return new Builder();
    }

    public static class Builder {
        private int quality = DEFAULT_QUALITY;
        private final List<File> sources = new ArrayList<>();
        private String targetDir;

        public Builder quality(int quality) {
            this.quality = quality;
            return this;
        }

        public Builder load(File file) {
            sources.add(file);
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public List<File> get() throws IOException {
            List<File> results = new ArrayList<>();
            for (File source : sources) {
                results.add(compress(source));
            }
            return Collections.unmodifiableList(results);
        }

        private File compress(File source) throws IOException {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getPath(), options);
            int longer = Math.max(options.outWidth, options.outHeight);
            options.inSampleSize = 1;
            while (longer / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
            if (bitmap == null) {
                throw new IOException("can't read image " + source);
            }
            String suffix = source.getName().endsWith(".jpeg") ? ".jpeg" : ".jpg";
            File target = new File(targetDir, UUID.randomUUID() + suffix);
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            return target;
        }
    }
}
