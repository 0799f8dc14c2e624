package seldabex.servletexec;

import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOSType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet implements a file upload capability.  It allows web site
 * maintainers to upload files from their web browser.  This servlet
 * should be mapped to a fairly secure Servlet Alias because anyone using
 * it can upload files to the server.
 * <p>The upload data must be of type multipart/form-data.</p>
 * <b>UploadServlet init params:</b>
 * <ul><li><i>content-type</i> = <i>creator</i>(any number) - on Mac OS,
 * specifies the creator given to uploaded files of that content type</li>
 * <li><b><i>defaultDir</i></b> - specifies the default directory where files should be uploaded</li>
 * <li><b><i>defaultSuccessPage</i></b> - specifies the default page to return after a successful upload (if none, returns a basic HTML page)</li>
 * <li><b><i>defaultErrorPage</i></b> - specifies the default page to return after an unsuccessful upload (if none, returns a basic HTML page)</li>
 * <li><b><i>debug</i></b> - if present, generates debug output</li></ul>
 * <br><b>Form parameters:</b>
 * <ul><li><b><font size=-1><tt>uploadDir</tt></font></b> - specifies the directory where file(s) should be uploaded (e.g. "/upload")</li>
 * <li><b><tt><font size=-1>successPage</font></tt></b> - specifies a success page to return after successful upload (e.g. "/successUpload.html")</li>
 * <li><b><tt><font size=-1>errorPage</font></tt></b> - specifies an error page to return after unsuccessful upload (e.g. "/failedUpload.html")</li></ul>
 * <b>HTML form parameters - the following names are reserved by the UploadServlet:</b>
 * <ul><li><b><tt><font size=-1>success</font></tt></b> - <tt>true</tt> means that the upload succeeded
 * (perhaps only partially), <tt>false</tt> means it didn't succeed.</li></ul>
 * <b><br>HTML Form Tips</b>
 * <ul type="square"><li>Set the enc-type to multipart/form-data.</li>
 * <li><b><tt><font size=-1>defaultDir</font></tt></b>,
 * <b><tt><font size=-1>defaultSuccessPage</font></tt></b>, and
 * <b><tt><font size=-1>defaultErrorPage</font></tt></b> can be overridden
 * by form parameters; the <b>defaults</b> revert back to the <b>init</b> params
 * as soon as that form is finished (no cumulative effect).</li></ul>
 */


public class UploadServlet extends HttpServlet
{
  /**
   * Page sent instead of handling the upload when ServletExec.mode is 1; in that mode the body is
   * never read and no request parameters are stored.
   */
  public static final String LiteUploadMsg = "<HTML><HEAD><TITLE>ServletExec Lite</TITLE></HEAD><BODY BGCOLOR=#FFFFFF><CENTER><H1>ServletExec<SUP><FONT SIZE=-2>TM</FONT></SUP> Lite</H1><p><FONT COLOR=#FF0000><B>ServletExec Lite does not support the UploadServlet.</B></FONT></CENTER></BODY></HTML>";
  private boolean DEBUG = false;
  private String defaultDir = "/upload";
  private String defaultSuccessPage = null;
  private String defaultErrorPage = null;
  /**
   * Holds every init parameter that isn't a recognised name, keyed by the name exactly as written.
   * SetCreator looks up a part's Content-type header here, so the key must match that header
   * string exactly.
   */
  private Hashtable creators = new Hashtable();


  /**
   * Recognised names are matched ignoring case. Directory and page values are stored already
   * encoded, the same way form values are encoded in service.
   */
  public void init (ServletConfig config) throws ServletException
  {
    super.init(config);
    String temp;
    Enumeration en = config.getInitParameterNames();

    if (en != null)
    {
      while (en.hasMoreElements())
      {
        temp = (String)en.nextElement();
        if (temp.equalsIgnoreCase("defaultDir"))
          defaultDir = EncodeDirString(config.getInitParameter(temp));
        else if (temp.equalsIgnoreCase("defaultSuccessPage"))
          defaultSuccessPage = EncodeDirString(config.getInitParameter(temp));
        else if (temp.equalsIgnoreCase("defaultErrorPage"))
          defaultErrorPage = EncodeDirString(config.getInitParameter(temp));
        else if (temp.equalsIgnoreCase("debug"))
          DEBUG = true;
        else
          creators.put(temp, config.getInitParameter(temp));
      }
    }
  }


  /**
   * Handles file uploads (as well as "normal" form parameters) and generates
   * HTML upon completion or failure.  If a success or error page is specified
   * and can be read, its contents are returned; otherwise a simple HTML page
   * is generated.
   */

  public void service (HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    if (ServletExec.mode == 1)
    {
      System.out.println("ServletExec:  ServletExec Lite doesn't support the UploadServlet.");
      response.getOutputStream().print(LiteUploadMsg);
      return;  // leave here
    }

    if (DEBUG)
      System.out.println("Called UploadServlet.");

    boolean successfulUpload = true;

    // Per-request copies. Form fields override them for this request only, so the init defaults
    // return on the next request.
    String outputDirectory = defaultDir;
    String successPage = defaultSuccessPage;
    String errorPage = defaultErrorPage;

    // Parallel lists: element i of each describes the same file. Entries are added only after a
    // successful write.
    Vector files = new Vector (1);
    Vector directories = new Vector (1);

    // Form names and values are decoded and stored in urlParameters.
    // this enables the behavior that getParameterValues() has for
    // other HTTP methods (GET, for example)

    String contentType = request.getHeader("Content-Type");
    Hashtable urlParameters = new Hashtable();

    // Only multipart bodies are parsed. Any other type, or a missing header, counts as a failure
    // and the error page is returned.
    if (contentType != null && contentType.startsWith("multipart/form-data"))
    {
      try
      {
        if (DEBUG)
          System.out.println("Creating multiform object. (length = " + request.getHeader("Content-Length") + ")");

        MultiForm form = new MultiForm (request.getInputStream());
        if (form.getInitPassed())
        {
          if (DEBUG)
            System.out.println("Retrieving multiform data.");

          FormData data;
          // Parts are handled in body order, so uploadDir, successPage and errorPage only affect
          // file parts that come after them. The first failure ends the loop. Files written before
          // it stay on disk and are listed on the error page.
          while (true)  // loops until we run out data or there's a failure
          {
            if ((data = form.getNextFormData()) != null)
            {
              String filename = data.getFileName();
              if (filename != null)  // it's a file upload HTML input field
              {
                String tag = data.getName();  // this can be null
                // The file input's name gets the client's file name as its value, so
                // getParameterValues reports the name rather than the contents.
                if (tag != null)
                  addParameter(urlParameters, tag, filename);

                if (DEBUG)
                  System.out.println("Filename = \"" + filename + "\"");

                // A blank file input still has a body that must be consumed before the next part
                // can be read. If flushing fails, the upload fails.
                if (filename.length() == 0)  // file wasn't specified
                {
                  if (!data.flushData())
                  {
                    successfulUpload = false;
                    break;
                  }
                }
                else  // file was specified
                {
                  String filepath;
                  // A leading '/' means a directory under the document root, resolved by
                  // getRealPath. Anything else is a file system path, given a leading slash on Mac
                  // OS. For example, "Disk:upload" is encoded to "Disk/upload" and becomes
                  // "/Disk/upload".
                  if (outputDirectory.charAt(0) == '/')
                    filepath = request.getRealPath(outputDirectory);
                  else
                  {
                    if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
                      filepath = "/" + outputDirectory;
                    else
                      filepath = outputDirectory;
                  }

                  // we always want these directories to exist, so create them

                  (new File (filepath)).mkdirs();

                  if (DEBUG)
                    System.out.println("Writing \"" + filename + "\" to \"" + filepath + "\"");

                  String pathAndFilename;
                  // The separator is added only when the path doesn't already end with it. With FS
                  // "/", both "/docs/up" and "/docs/up/" plus "a.txt" give "/docs/up/a.txt".
                  if (filepath.charAt(filepath.length()-1) == ServletExec.FS.charAt(0))
                    pathAndFilename = filepath + filename;
                  else
                    pathAndFilename = filepath + ServletExec.FS + filename;

                  if (!data.writeData(pathAndFilename))
                  {
                    successfulUpload = false;
                    break;
                  }

                  files.addElement(filename);
                  directories.addElement(filepath);

                  if (DEBUG)
                    System.out.println("Wrote \"" + filename + "\" to \"" + filepath + "\"");

                  // A creator is set only if one is configured for the part's Content-type header.
                  if (ServletExec.OS.equals("Mac OS"))
                    SetCreator(data.getHeader("Content-type"), pathAndFilename);
                }
              }
              else  // it's a "regular" HTML input field
              {
                String tag = data.getName();
                String dataValue = data.getData();  // this can be null

                // A regular field with no readable value is treated as a read failure and ends
                // parsing.
                if (dataValue == null)
                {
                  successfulUpload = false;
                  break;
                }

                // Empty values are still recorded as parameters, but they never override the
                // directory or the pages.
                addParameter(urlParameters, tag, dataValue);

                if (dataValue.length() > 0)
                {
                  if (tag.equalsIgnoreCase("uploadDir"))
                    outputDirectory = EncodeDirString(dataValue);
                  else if (tag.equalsIgnoreCase("successPage"))
                    successPage = FormPage(dataValue, successPage);
                  else if (tag.equalsIgnoreCase("errorPage"))
                    errorPage = FormPage(dataValue, errorPage);
                }
              }
            }
            else  // we're all done; no more data
              break;
          }
        }
        else  // couldn't instantiate MultiForm
        {
          System.out.println("UploadServlet failed to create MultiForm object.");
          successfulUpload = false;
        }
      }
      catch (IOException e)
      {
        System.out.println("UploadServlet exception: " + e);
        e.printStackTrace();
        successfulUpload = false;
      }
    }
    else
    {
      System.out.println("UploadServlet received a bad request, Content-Type: " + contentType);
      successfulUpload = false;
    }

    // The response is written before "success" is added, and the parameters are attached to the
    // request last, so they include "success".
    if (successfulUpload)
    {
      ReturnSuccess(request, response, successPage, files, directories);
      addParameter(urlParameters, "success", "true");
    }
    else
    {
      ReturnError(request, response, errorPage, files, directories);
      addParameter(urlParameters, "success", "false");
    }

    // Since form field names and values are decoded in this Servlet,
    // they must be stored for later retrieval (getParameterValues).

    ((Request)request).parameters = urlParameters;
  }


  /**
   * Adds the <i>value</i> given to the parameter <i>name</i>.
   * In other words:  if the <i>params</i> Hashtable already
   * has a parameter <i>name</i>, this method just adds
   * another value to its array of values maintained for the
   * <i>name</i> - otherwise, it creates a new String array
   * with one entry.
   */

  private void addParameter (Hashtable params, String name, String
    value)
  {
    // The array is replaced rather than grown in place, and values keep call order. Two "tag"
    // fields "a" then "b" give {"a", "b"}.
    if (params.containsKey(name))
    {
      // value already exists, so add the new one to the array

      String[] oldvalues = (String[])params.get(name);
      String[] newvalues = new String [oldvalues.length+1];
      for (int i=0; i<oldvalues.length; i++)
        newvalues[i] = oldvalues[i];
      newvalues[oldvalues.length] = value;
      params.put(name, newvalues);
    }
    else
    {
      // create a new array

      String[] values = new String [1];
      values[0] = value;
      params.put(name, values);
    }
  }


  /**
   * IOExceptions are logged here, not thrown, so service still stores the parameters afterwards.
   */
  private void ReturnSuccess (HttpServletRequest request, HttpServletResponse response, String returnFile,
    Vector files, Vector directories)
  {
    // Returns the success page if it can be read, otherwise a generated list of uploaded files.

    try
    {
      ServletOutputStream out = response.getOutputStream();
      boolean generatePage = true;

      response.setContentType("text/html");

      if (returnFile != null)
      {
        // Same resolution as the upload directory. A null from getRealPath is treated by
        // ReturnFile as no page.
        if (returnFile.charAt(0) == '/')
          returnFile = request.getRealPath(returnFile);
        else
        {
          if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
            returnFile = "/" + returnFile;
        }

        // Falls back to the generated page when the file is missing, unreadable, empty or fails to
        // copy.
        if (ReturnFile(out, returnFile))
          generatePage = false;
      }

      if (generatePage)
      {
        int i;
        out.print("<html><head><title>Upload Completed Successfully</title><head><body><center>");
        out.print("<h1>Upload Completed Successfully</h1>");
        out.print("<p>The following files were uploaded successfully:");
        out.print("<p><table border=1><th>File</th><th>Directory</th>");
        for (i=0; i<files.size(); i++)
          out.print("<tr><td>" + (String)files.elementAt(i) + "</td><td>" + AdminServlet.DecodeDirString(((String)directories.elementAt(i))) + "</td></tr>");
        out.print("</table></center></body></html>");
      }
    }
    catch (IOException e)
    {
      System.out.println("UploadServlet ReturnSuccess exception: " + e);
      e.printStackTrace();
    }
  }


  /**
   * Mirrors ReturnSuccess. The generated table lists only the files written before the failure.
   */
  private void ReturnError (HttpServletRequest request, HttpServletResponse response, String returnFile,
    Vector files, Vector directories)
  {
    // Returns the error page if it can be read, otherwise a generated list of files uploaded before the failure.

    try
    {
      ServletOutputStream out = response.getOutputStream();
      boolean generatePage = true;

      response.setContentType("text/html");

      if (returnFile != null)
      {
        if (returnFile.charAt(0) == '/')
          returnFile = request.getRealPath(returnFile);
        else
        {
          if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
            returnFile = "/" + returnFile;
        }

        if (ReturnFile(out, returnFile))
          generatePage = false;
      }

      if (generatePage)
      {
        int i;
        out.print("<html><head><title>Upload Failed</title><head><body><center>");
        out.print("<h1>Upload Failed</h1>");
        out.print("<p>The following files were uploaded successfully before the failure occurred:");
        out.print("<p><table border=1><th>File</th><th>Directory</th>");
        for (i=0; i<files.size(); i++)
          out.print("<tr><td>" + (String)files.elementAt(i) + "</td><td>" + AdminServlet.DecodeDirString(((String)directories.elementAt(i))) + "</td></tr>");
        out.print("</table></center></body></html>");
      }
    }
    catch (IOException e)
    {
      System.out.println("UploadServlet ReturnError exception: " + e);
      e.printStackTrace();
    }
  }


  /**
   * Returns true only when a nonempty, readable file was copied to out. Every other case logs and
   * returns false, except a null path, which returns false silently.
   */
  private boolean ReturnFile (ServletOutputStream out, String pathAndFilename)
  {
    try
    {
      if (pathAndFilename == null)  // a page outside the document root
        return false;
      File file = new File(pathAndFilename);
      if (file.exists())
      {
        if (file.canRead())
        {
          if (file.length() > 0)
          {
            InputStream in = new FileInputStream (file);
            try
            {
            byte[] b = new byte [in.available()];
            while ((in.read(b)) >= 0)
              out.write(b);
            }
            finally
            {
            // The file is closed even if writing to out throws.
            in.close();
            }
            return true;
          }
          else  // file is empty
            System.out.println("UploadServlet ReturnFile found empty file: " + pathAndFilename);
        }
        else
          System.out.println("UploadServlet ReturnFile couldn't read file: " + pathAndFilename);
      }
      else
        System.out.println("UploadServlet ReturnFile couldn't find file: " + pathAndFilename);
    }
    catch (FileNotFoundException e)
    {
      System.out.println("UploadServlet ReturnFile received FileNotFoundException: " + e);
      e.printStackTrace();
    }
    catch (IOException e)
    {
      System.out.println("UploadServlet ReturnFile received IOException: " + e);
      e.printStackTrace();
    }
    return false;
  }


  /**
   * Does nothing when the content type is null or has no configured creator.
   */
  private void SetCreator(String content, String pathAndFilename)
  {
    if (DEBUG)
      System.out.println("The content-type of " + pathAndFilename + " is " + content);

    if (content != null)
    {
      String creator;
      if ((creator = (String)creators.get(content)) != null)
      {
        if (DEBUG)
          System.out.println("Setting creator of " + pathAndFilename + " to " + creator);

        File f = new File (pathAndFilename);
        try
        {
          // If the MRJ classes can't be loaded, the creator is silently left unset.
          Class.forName("com.apple.mrj.MRJFileUtils");
          // Needs at least four characters; any after the fourth are ignored. They are packed one
          // per byte, high byte first, so "ABCD" gives 0x41424344.
          int creatorBytes = ((int)(creator.charAt(0)) << 24) +
                             ((int)(creator.charAt(1)) << 16) +
                             ((int)(creator.charAt(2)) << 8) +
                              (int)(creator.charAt(3));
          MRJFileUtils.setFileCreator(f, new MRJOSType (creatorBytes));

          if (DEBUG)
            System.out.println("Set creator of " + pathAndFilename + " to " + creator);
        }
        catch (ClassNotFoundException cnfe)
        {
          // MRJFileUtils isn't available
        }
        catch (IOException e)
        {
          System.out.println("ServletExec: MRJFileUtils.setFileCreator threw exception: " + e);
          e.printStackTrace();
        }
      }
    }
  }


  /**
   * Returns the success or error page that a form names, which must be
   * a page of the document root (e.g. "/successUpload.html"); for any
   * other path the page given before stays.
   */

  private static String FormPage(String page, String before)
  {
    // Called only with nonempty values, since charAt(0) needs one character. On Mac OS the
    // encoding turns '/' into "%2f" and ':' into '/', so there ":ok.html" qualifies and "/ok.html"
    // does not.
    page = EncodeDirString(page);
    return (page.charAt(0) == '/') ? page : before;
  }


  /**
   * Returns an encoded directory string on Mac OS platforms, leaving it
   * unchanged on all others.  <i>i.e.</i> it replaces special characters
   * (such as the space character) with % escapes and maps colons to
   * forward slashes.
   */

  private static String EncodeDirString(String dirStr)
  {
    // Macintosh file naming conventions:

    if (!ServletExec.OS.equalsIgnoreCase("Mac OS"))
      return dirStr;

    // Each listed character becomes '%' plus two lowercase hex digits taken from its low eight
    // bits. For example, space becomes "%20", and "My Disk:web" becomes "My%20Disk/web".
    StringBuffer result = new StringBuffer();

    for (int i=0; i<dirStr.length(); i++)
    {
      // encode special characters (such as space) as % escapes.

      if (dirStr.charAt(i) == ' ' ||
          dirStr.charAt(i) == '#' ||
          dirStr.charAt(i) == '%' ||
          dirStr.charAt(i) == '/' ||
          (dirStr.charAt(i) >= '<' && dirStr.charAt(i) <= '@') ||
          (dirStr.charAt(i) >= '[' && dirStr.charAt(i) <= '^') ||
          dirStr.charAt(i) == '`' ||
          (dirStr.charAt(i) >= '{' && dirStr.charAt(i) <= '~') ||
          (int)dirStr.charAt(i) > 127)
      {
        result.append('%');
        result.append(Character.forDigit((dirStr.charAt(i) >> 4) & 0x0f, 16));
        result.append(Character.forDigit(dirStr.charAt(i) & 0x0f, 16));
      }

      // map colons to forward slashes

      else if (dirStr.charAt(i) == ':')
        result.append('/');

      // everything else is OK as-is

      else
        result.append(dirStr.charAt(i));
    }

    return result.toString();
  }
}
