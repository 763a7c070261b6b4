/*
 * The error raised by auth calls; Errors.wrapError reports it by its simple class name.
 */
package exceptions

class AuthPluginException(message: String) : Exception(message)
