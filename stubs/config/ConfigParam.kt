/* Stand-in for the premium helper library's remote config parameter (see PremiumHelper). */
package config

class ConfigParam<T>(val key: String, val defaultValue: T)
