package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
*** A ClassLoader that loads classes from <code>.class</code> files on disk,
*** falling back to the system class loader.
**/
public final class JIClassLoader extends ClassLoader {

     /**
      * Directory prefix of the last .class path loaded. It is null until then, so a plain name
      * would be looked up under a path starting with "null".
      */
     private String basePath;

     
     /**
     *** Read the class data from the file provided in <code>classFile</code>.
     *** <code>className</code> is used for the error messages.
     **/
     private byte[] readClassBytes(String className, File classFile) {
          byte[] buf = null;
          
          if (classFile.canRead()) {
               if (classFile.length() > 0) {
                    try {
                         int fileLen, bytesLeft;
                         InputStream is;
                         
                         fileLen = (int) classFile.length();
                         is = new FileInputStream(classFile);
                         try {
                         buf = new byte[fileLen];
                         bytesLeft = fileLen;
                         
                         // read may return fewer bytes than asked, so keep reading until the
                         // buffer is full or end of file.
                         while (bytesLeft > 0) {
                              int bytesRead = is.read(buf, fileLen - bytesLeft, bytesLeft);
                              if (bytesRead == -1) {
                                   // end of file, no more to read
                                   break;
                              } else {
                                   bytesLeft = bytesLeft - bytesRead;
                              }
                         }
                         } finally {
                         is.close();
                         }
                    } catch (IOException e) {
                         System.out.println("ServletExec: JIClassLoader caught IOException: " + e.getMessage());
                         e.printStackTrace();
                         buf = null;
                    }
               } else {
                    System.out.println("ServletExec: JIClassLoader found empty file: " + className + ".class");
               }
          } else {
               System.out.println("ServletExec: JIClassLoader can't read file: " + className + ".class");
          }
          return buf;
     }


     /**
     *** Load a class from specified file.
     *** @return The loaded class, <code>null</code> is returned if there was
     *** a problem.
     **/
     private Class loadFromFile (String fileName) {
          Class result = null;
          byte buf[] = null;
          
          File file = new File (fileName);
          if (file.exists()) {
               buf = readClassBytes(fileName, file);
               if (buf != null) {
                    // No name is given, so the class name comes from the bytes. Errors from
                    // defineClass, such as ClassFormatError, are caught neither here nor in
                    // loadClass.
                    result = defineClass (buf, 0, buf.length);
               }
          }
          return result;
     }


     /**
     *** Load a class from the specified class name or file.
     *** If the class ends with <code>.class</code> then it is assumed to be a
     *** file.  JIClassLoader will load this file directly.  A
     *** base path is extracted and used as the path when loading subclasses.
     *** If a class name is provided, the base path provided from
     *** the last file loaded is used.
     **/
     public synchronized Class loadClass (String name, boolean resolve)
          throws ClassNotFoundException {
          // Synchronized because basePath is shared state. Every name, system classes included, is
          // tried as a file first; the system loader is only the fallback.
          Class result = null;
          
          if (name.endsWith(".class")) {
               int pathIndex;

               // save the path to the class
               if ((pathIndex = name.lastIndexOf(ServletExec.FS)) != -1) {
                    // For "dir" + ServletExec.FS + "Foo.class", basePath becomes "dir" +
                    // ServletExec.FS.
                    basePath = name.substring(0, pathIndex + 1);
               } else {
                    basePath = "";
               }
               // load class from external path
               result = loadFromFile(name);
          } else {
               // load class from the external class path
               int classIndex = name.lastIndexOf('.');
               String className;
               if (classIndex == -1) {
                    className = name;
               } else {
                    // The package part is dropped, so "a.b.Foo" is looked up as basePath +
                    // "Foo.class".
                    className = name.substring(classIndex + 1);
               }
               
               result = loadFromFile(basePath + className + ".class");
          }
          if (result == null) {
               // Any failure of the fallback is rethrown as ClassNotFoundException carrying the
               // cause text.
               try {
                    result = findSystemClass(name);
                    if (result == null) {
                         throw new ClassNotFoundException(name);
                    }
               } catch (Exception e) {
                    throw (new ClassNotFoundException(name + ", " + e.toString()));
               }
          }

          if (resolve) {
               resolveClass (result);
          }
          return result;
     }
     
}
