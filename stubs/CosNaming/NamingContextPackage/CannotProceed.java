// Stand-in for CosNaming.NamingContextPackage.CannotProceed, an exception of the
// CORBA Naming Service that the Netscape WAI ORB (not part of this product)
// throws when a WAI service registers its name.  Never thrown under Apache.

package CosNaming.NamingContextPackage;

public final class CannotProceed extends Exception
{
}
