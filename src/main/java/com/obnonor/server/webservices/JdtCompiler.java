/*
 * Compiles a set of in-memory Java sources with the Eclipse JDT compiler, returns the resulting
 * class bytes and also writes each class under an output directory. compile wraps each source in a
 * CompilationUnit. It builds a NameEnvironment that resolves names first against those units and
 * then as .class resources from the given class loaders. It hands a CompilerRequestor to the JDT
 * Compiler, which calls it back with the result of each unit. The requestor gathers errors and,
 * while none have been seen, turns class files into CompiledClass objects and writes them out.
 * Afterwards any gathered error is logged and raised as a WebServiceException; otherwise the
 * collected classes are returned.
 */
package com.obnonor.server.webservices;

import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.webservices.WebServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.jdt.internal.compiler.ICompilerRequestor;
import org.eclipse.jdt.internal.compiler.IErrorHandlingPolicy;
import org.eclipse.jdt.internal.compiler.IProblemFactory;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileReader;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFormatException;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.eclipse.jdt.internal.compiler.env.INameEnvironment;
import org.eclipse.jdt.internal.compiler.env.NameEnvironmentAnswer;
import org.eclipse.jdt.internal.compiler.problem.DefaultProblemFactory;

/**
 * অনেকক্ষণ ধরে কিছু ক্লাসকে <code>CompilationUnit</code> অবজেক্টসমূহে প্যাকেজ করে
 * <code>NameEnvironment</code>-এ প্রবেশ করিয়ে এবং <code>CompilerRequestor</code> কে 
 * কম্পাইলারের প্রক্রিয়াকে হ্যান্ডেল করার জন্য নিযুক্ত করে. ক্লায়েন্ট তারপর
 * <code>NameEnvironment</code>এবং স্ট্রাকচার পার্সার করার জন্য <code>Compiler</code> এবং 
 * কম্পাইল করা প্রতিটি ক্লাসের জন্য byte[] কে পুন:প্রাপ্তির <code>compile()</code> কে
 * কল করেন.
 * 
 */
public class JdtCompiler implements JavaCompiler{

    /**
     * Joins and splits package and type name segments, as in {"com","x","Foo"} to "com.x.Foo".
     */
    private static final String SEPARATOR = ".";
    /**
     * Keeps the compiler going past the first error, so every problem in the sources can be
     * gathered and logged at once.
     */
    private static final IErrorHandlingPolicy ERROR_HANDLING_POLICY = 
        DefaultErrorHandlingPolicies.proceedWithAllProblems();
    /**
     * JDT option map, filled once in the static block below and passed unchanged to each Compiler
     * instance; all compilations share it.
     */
    private static final Map SETTINGS = new HashMap();
    /**
     * Builds problem messages in the JVM default locale.
     */
    private static final IProblemFactory PROBLEM_FACTORY = new DefaultProblemFactory(Locale.getDefault());
    static{
      // A failure while filling the options is logged to the broker log by name and does not fail
      // class loading; s_log cannot be used here because it is set only when an instance is
      // constructed.
      try{
        //ডিবাগের জন্য লাইন নম্বর তৈরি করো
        SETTINGS.put("org.eclipse.jdt.core.compiler.debug.lineNumber", "generate");
        //সোর্স ফাইলের নাম তৈরি করো
        SETTINGS.put("org.eclipse.jdt.core.compiler.debug.sourceFile", "generate");
        //deprecated ব্যবহারের সতর্কতা উপেক্ষা করো
        SETTINGS.put("org.eclipse.jdt.core.compiler.problem.deprecation", "ignore");
        //সোর্স ও টার্গেট 1.1
        SETTINGS.put("org.eclipse.jdt.core.compiler.codegen.targetPlatform", "1.1");
        SETTINGS.put("org.eclipse.jdt.core.compiler.source", "1.1");
      }catch(Throwable t){
          LogFactory.getLog("WebServiceBroker").exception(t);
      }
    }

    //the log is looked up lazily on first construction
    private static Log s_log = null;
    /**
     * Fetches the broker's log on first use; synchronized so that concurrent constructions assign
     * it once. The nested classes log through s_log and rely on it being set, which holds because
     * they are created only inside compile, after a constructor has run.
     */
    private static synchronized void initLog() {
        if(s_log==null) {
            s_log = WebServiceBrokerImpl.getInstance().getLog(); 
        }
    }

    /**
     * Each construction makes sure the shared log is set before any compile runs.
     */
    JdtCompiler() {
        initLog();
    }

    /**
     * SourceFile[] থেকে একত্রিত একটি বাইট অ্যারেতে ক্লাস ফাইল এর বাইট কোড নিয়ে আসে
     */
    public CompiledClass[] compile(String name, SourceFile[] sourceFiles, File classesDir, PerformanceMeter meter) throws WebServiceException {
        // Uses the Obnonor class loader alone to resolve types that are not among the sources.
        return compile(name, sourceFiles, classesDir, new ClassLoader[]{ObnonorClassLoader.getInstance()}, meter);
    }

    /**
     * SourceFile[] থেকে একত্রিত একটি বাইট অ্যারেতে ক্লাস ফাইল এর বাইট কোড নিয়ে আসে
     */
    public CompiledClass[] compile(String name, SourceFile[] sourceFiles, File classesDir, ClassLoader[] loaders, PerformanceMeter meter) throws WebServiceException {

        // One unit per source, in the same order; a null sourceFiles array throws
        // NullPointerException here.
        CompilationUnit[] units = new CompilationUnit[sourceFiles.length];
        for (int i = 0; i < units.length; i++) {
            units[i] = new CompilationUnit(sourceFiles[i]);
        }

        // Names are looked up in the units first, then in the loaders in array order.
        final NameEnvironment env = new NameEnvironment(units, loaders);
        // Receives the result of each unit, keeps its errors and writes compiled classes under
        // classesDir as they arrive.
        final CompilerRequestor requestor = new CompilerRequestor(classesDir);
        final org.eclipse.jdt.internal.compiler.Compiler compiler = new org.eclipse.jdt.internal.compiler.Compiler(env, ERROR_HANDLING_POLICY, SETTINGS, requestor, PROBLEM_FACTORY);
        // Returns after the requestor has received the result of each unit, so its state is
        // complete when checked below.
        compiler.compile(units);

        // Only errors count; warnings go to the debug log and never stop the compile. Each error
        // is logged with file and line, then one exception carries the caller's name. Classes
        // already written under classesDir before the first error stay on disk.
        if (requestor.hasErrors()) {
            final CompilationProblem[] problems = requestor.getCompilationProblems();
            for (int i = 0; i < problems.length; i++) {
                s_log.error(problems[i].getMessage() + "\nFile=" + problems[i].getSourceFileName()+ " Line="+problems[i].getLineNumber());
            }
            throw new WebServiceException("compilationErrors", name);
        } else {
            return requestor.getCompiledClasses();
        }
    }

    /**
     * Adapts a SourceFile to the JDT compilation unit interface, reading each value from it on
     * demand.
     */
    private static final class CompilationUnit implements ICompilationUnit {
        private SourceFile _sourceFile = null;

        public CompilationUnit(final SourceFile source) {
            _sourceFile = source;
        }

        public String getFullyQualifiedName() {
            return _sourceFile.getFullyQualifiedName();
        }

        /**
         * Converts the source text to a new char array on each call.
         */
        public synchronized char[] getContents() {
            return _sourceFile.getSource().toCharArray();
        }

        public char[] getMainTypeName() {
            return _sourceFile.getTypeName().toCharArray();
        }

        /**
         * Splits the dotted package into segments, e.g. "com.x" gives {"com","x"}; an empty
         * package name yields a zero-length array.
         */
        public char[][] getPackageName() {
            final StringTokenizer toker = new StringTokenizer(_sourceFile.getPackageName(), SEPARATOR);
            final char[][] pkgParts = new char[toker.countTokens()][];
            for (int i = 0; i < pkgParts.length; i++) {
                pkgParts[i] = toker.nextToken().toCharArray();
            }
            return pkgParts;
        }

        /**
         * Reports the fully qualified type name rather than a file path, so the file names in the
         * compile error log show names such as "com.x.Foo".
         */
        public char[] getFileName() {
            return _sourceFile.getFullyQualifiedName().toCharArray();
        }
    }

    /**
     * Answers JDT's type and package lookups: sources being compiled come first, and anything else
     * is read as a .class resource from the class loaders in order.
     */
    private static final class NameEnvironment implements INameEnvironment {

        //ক্লাস unit/.class ফাইল গুলো reference করা টাইপ রেজুলিউশন গুলোর case এর জন্য খোজা অনুসন্ধান করা হবে
        private ClassLoader[] _classloaders = null;
        /**
         * Keyed by fully qualified name; if two units share a name, the later one replaces the
         * earlier.
         */
        private Map _classNameToCompilationUnit = new HashMap();
        
        public NameEnvironment(final CompilationUnit[] units, ClassLoader[] loaders) {
            _classloaders = loaders;
            for (int i = 0; i < units.length; i++) {
                _classNameToCompilationUnit.put(units[i].getFullyQualifiedName(), units[i]);
            }
        }

        /**
         * Joins the segments with dots, e.g. {"java","lang","String"} to "java.lang.String", and
         * defers to the string lookup.
         */
        public NameEnvironmentAnswer findType(final char[][] compoundTypeName) {
            StringBuffer buff = new StringBuffer();
            for (int i = 0; i < compoundTypeName.length; i++) {
                if (i > 0) buff.append(SEPARATOR);
                buff.append(compoundTypeName[i]);
            }
            return findType(buff.toString());
        }

        /**
         * Builds "pkg.Type" from the package segments and the simple name, then does the same
         * lookup.
         */
        public NameEnvironmentAnswer findType(final char[] typeName, final char[][] packageName) {
            final StringBuffer buff = new StringBuffer();
            for (int i = 0; i < packageName.length; i++) {
                if (i > 0) buff.append(SEPARATOR);
                buff.append(packageName[i]);
            }
            buff.append(SEPARATOR).append(typeName);
            return findType(buff.toString());
        }

        //The following two methods figure out whether a given "package" exists, given a possible "package" name
        //that may or may not exist and a possible "namespace" name that may or may not exist.
        public boolean isPackage(char[][] parentPackageName, char[] packageName) {
            StringBuffer buff = new StringBuffer();
            if (parentPackageName != null) {
                for (int i = 0; i < parentPackageName.length; i++) {
                    if (i > 0) buff.append(SEPARATOR);
                    buff.append(parentPackageName[i]);
                }
            }
            // "packageName" could be class name with uppercase begining
            // must check parent package before.
            if (Character.isUpperCase(packageName[0])) {
                if (!isPackage(buff.toString())) {
                    return false;
                }
            }
            buff.append(SEPARATOR).append(packageName);
            return isPackage(buff.toString());
        }
        
        public void cleanup() {}
        
        /**
         * A name counts as a package unless it names a source unit or some loader has a matching
         * class resource, e.g. "com.x.Foo" is looked up as "com/x/Foo.class"; the first loader
         * that finds it ends the search.
         */
        private boolean isPackage(String pkg) {
            //ছদ্মনাম একই নাম থেকে একটি নামস্থান যদি ক্লাস ভাবলে ক্লাস আবরণী হিসেবে বিবেচিত করা হয়
            if (_classNameToCompilationUnit.containsKey(pkg)) {
                return false;
            } else {
                String asClass = pkg.replace('.', '/') + ".class";
                InputStream is = null;
                for(int i=0; is == null && i<_classloaders.length; i++) {
                    is = _classloaders[i].getResourceAsStream(asClass);
                }
                return is == null;
            }
        }

        /**
         * Returns a source-backed answer for units being compiled and a binary answer built from
         * class bytes for loader hits. Returns null when no loader has the resource, or when
         * reading or parsing fails, which is logged.
         */
        private NameEnvironmentAnswer findType(String className) {
            InputStream is = null;
            try {
                //যদি এটা আমাদের সংকলন একক এর মধ্যে একটি'তো এর অর্থ .java থাকতে হবে
                if (_classNameToCompilationUnit.containsKey(className)) {
                    ICompilationUnit compilationUnit = (ICompilationUnit) _classNameToCompilationUnit.get(className);
                    return new NameEnvironmentAnswer(compilationUnit, null);
                } else { //তানাহলে এটা আমাদের সংকলন একক এর মধ্যে একটি নয় এবং আমাদের ক্লাস লোডার-এর উত্তর গুলো সময়ে ব্যবহার করতে হবে
                    String resourceName = className.replace('.', '/') + ".class";
                    for(int i=0; is == null && i<_classloaders.length; i++) {
                        is = _classloaders[i].getResourceAsStream(resourceName);
                    }
                    // Null means the type is not found.
                    if (is == null) return null;
                    byte[] buff = null;
                    // Reads through a pooled 16384-byte buffer; the inner finally returns it to
                    // the pool even when a read throws, and the outer finally closes the stream.
                    buff = ByteBufferPool.checkout(16384);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(buff.length);
                    try {
                        int count;
                        // Copies until read returns -1 at end of stream.
                        while((count=is.read(buff, 0, buff.length))>0) {
                            baos.write(buff, 0, count);
                        }
                        baos.flush();
                    } finally {
                       ByteBufferPool.checkin(buff);
                    }

                    final byte[] classBytes = baos.toByteArray();
                    final char[] fileName = className.toCharArray();
                    // Parses the class bytes with the dotted class name as the file name;
                    // malformed bytes raise ClassFormatException, caught below.
                    final ClassFileReader classFileReader = new ClassFileReader(classBytes, fileName, true);
                    return new NameEnvironmentAnswer(classFileReader, null);
                }
            } catch (IOException e) {
                s_log.exception("Compilation error", e);
            } catch (ClassFormatException e) {
                s_log.exception("Compilation error", e);
            } finally {
                // Closes whichever loader stream was opened, on every path; a failure to close is
                // logged only at debug level.
                if (is != null) try { is.close(); } catch (IOException e) { if (s_log.isDebug()) s_log.exception("Trying to clean up the input stream.", e); }
            }
            return null;
        }
    }

    /**
     * Collects the compiler's result for each unit: errors go to _problems, and class files become
     * CompiledClass objects written to _outputDir.
     */
    private static final class CompilerRequestor implements ICompilerRequestor {
        /**
         * Holds only errors, as CompilationProblem objects; its size decides hasErrors.
         */
        private List _problems = new ArrayList();
        private List _compiledClasses = new ArrayList();
        private File _outputDir = null;
        
        public CompilerRequestor(final File outputDir) {
            _outputDir = outputDir;
        }
        
        /**
         * Problems are recorded first, so the check below also sees this result's own errors. Once
         * any error has been seen in this or an earlier result, no further class is built or
         * written. A write failure is logged and not rethrown, so the classes of that result from
         * the failing one on are missing from getCompiledClasses.
         */
        public void acceptResult(final CompilationResult result) {
            if (result.hasProblems()) {
                handleProblems(result);
            } 
            if (_problems.size() == 0) 
                try {
                    buildCompiledClasses(result);
                } catch (IOException e) {
                    s_log.exception("Couldn't write classes", e);
                }
        }

        /* Getters */
        public CompiledClass[] getCompiledClasses() {
            // Copies into an array sized exactly to the list, in the order the classes were built.
            final CompiledClass[] classes = new CompiledClass[_compiledClasses.size()];
            return (CompiledClass[]) _compiledClasses.toArray(classes);
        }

        public CompilationProblem[] getCompilationProblems() {
            final CompilationProblem[] problems = new CompilationProblem[_problems.size()];
            return (CompilationProblem[]) _problems.toArray(problems);
        }

        public boolean hasErrors() {
            return _problems.size() > 0;
        }

        /**
         * নিরীক্ষণ করা সমস্যা ও ত্রুটি বার্তা ইন্টারনাল সমস্যা তালিকাতে যোগ করে
         */
        private void handleProblems(CompilationResult result) {
            // Errors are kept with file, line and message; warnings only go to the debug log.
            final IProblem[] problems = result.getProblems();
            for (int i = 0; i < problems.length; i++) {
                final IProblem problem = problems[i];
                final String file = new String(problems[i].getOriginatingFileName());
                
                if (problem.isError()) {
                    _problems.add(new CompilationProblem(
                            file, 
                            problem.getSourceLineNumber(),
                            problem.getMessage()));
                } else if (s_log.isDebug()){
                    s_log.debug("COMPILATION WARNING: file=" + file + " line=" + problem.getSourceLineNumber() + " problem=" + problem.getMessage());
                }
            }
        }

        /**
         * <code>CompilationResult</code> থেকে <code>CompiledClass </code> গুলাকে construct করে
         */
        private void buildCompiledClasses(final CompilationResult result) throws IOException {
            final ClassFile[] classFiles = result.getClassFiles();
            for (int i = 0; i < classFiles.length; i++) {
                final ClassFile classFile = classFiles[i];
                // The last segment is the simple type name and the rest form the package, e.g.
                // {"com","x","Foo"} gives "com.x" and "Foo"; a single segment gives an empty
                // package.
                char[][] compoundName = classFile.getCompoundName();
                StringBuffer buff = new StringBuffer();
                for (int j = 0; j < compoundName.length - 1; j++) {
                    if (j > 0) buff.append(SEPARATOR);
                    buff.append(compoundName[j]);
                }
                
                final CompiledClass cls = new CompiledClass(buff.toString(), new String(compoundName[compoundName.length-1]), classFile.getBytes());
                // The file is written before the class is recorded, so a class is returned only if
                // its file was written.
                cls.writeFile(_outputDir);
                _compiledClasses.add(cls);
            }
        }
    }
}
