/*
 * Declares an empty class with no fields or methods.
 */
package hr.t.ht.hotspot;

public class UserRegistration 
{
}
