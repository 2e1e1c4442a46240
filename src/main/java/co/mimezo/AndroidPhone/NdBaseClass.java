/*
 * Empty base class extended by NdAndroidPhone and NdAutoWallPaper; it adds no members.
 */
package co.mimezo.AndroidPhone;

public class NdBaseClass
{
}
