/*
 * Holds a package and type name for generated content and writes that content to a file laid out
 * by package under an output directory; subclasses supply the bytes and the file suffix.
 */
package com.obnonor.server.webservices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * নেক্সাওয়েব-এ ব্যবহৃত একটি ফাইল সম্পর্কিত সকল মেথড সরবরাহকারী শ্রেণি।
 */
public abstract class NamespacedFile {
    private String _packageName = null;
    private String _typeName = null;
    private File _file = null;

    public NamespacedFile(final String packageName, final String type) {
        super();
        _packageName = packageName;
        _typeName = type;
    }

    public abstract byte[] getBytes() throws IOException;
    public abstract String getTypeSuffix();
    
    /**
     * Creates one directory per package segment, e.g. "com.x" under out gives out/com/x. It then
     * writes getBytes() to the type name plus suffix there and remembers that file for getFile,
     * which is null until this runs.
     */
    public void writeFile(File outputDir) throws IOException {
        StringTokenizer toker = new StringTokenizer(_packageName, ".");
        while(toker.hasMoreTokens()) {
            outputDir = new File(outputDir, toker.nextToken());
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
        }
        _file = new File(outputDir, _typeName + getTypeSuffix());
        final FileOutputStream fos = new FileOutputStream(_file);
        final byte[] bytes = getBytes();
        fos.write(bytes, 0, bytes.length);
        fos.flush();
        fos.close();
    }

    public String getPackageName() {
        return _packageName;
    }
    
    public String getTypeName() {
        return _typeName;
    }
    
    public String getFullyQualifiedName() {
        return _packageName + "." + _typeName;
    }
    
    public File getFile() {
        return _file;
    }
}
