// Stand-in for sun.tools.javac.Main, the JDK 1.1 compiler (not part of this
// product, gone from today's JDKs).  It hands the compilation on to the
// compiler of the running JDK (javax.tools.ToolProvider).

package sun.tools.javac;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class Main
{
	private OutputStream out;
	private String program;

	public Main( OutputStream out, String program )
	{
		this.out = out;
		this.program = program;
	}

	// returns true if the files compiled without errors
	public boolean compile( String[] argv )
	{
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if( javac == null ) {
			new PrintStream( out, true ).println( program + ": no Java compiler in this Java runtime" );
			return false;
		}

		// drop the JDK 1.1 options today's javac rejects
		Vector args = new Vector();
		boolean classpath = false;
		for( int i = 0; i < argv.length; i++ ) {
			String arg = argv[i];
			if( arg.equals( "-O" ) || arg.equals( "-depend" ) || arg.equals( "-Xdepend" ) || arg.startsWith( "-J" ) )
				continue;
			if( arg.equals( "-classpath" ) || arg.equals( "-cp" ) )
				classpath = true;
			args.addElement( arg );
		}
		// the generated code is compiled against the classes of this program
		if( !classpath ) {
			args.insertElementAt( System.getProperty( "java.class.path" ), 0 );
			args.insertElementAt( "-classpath", 0 );
		}

		String[] a = new String[args.size()];
		args.copyInto( a );
		return javac.run( null, out, out, a ) == 0;
	}
}
