/*
 * Typed parameter keys: each carries a name, and its type argument ties the key to an Int or
 * String value. Three keys have fixed names.
 */
package co.belrabex.hyperkyc

internal sealed class ParamKey<T>(val name: String) {
    object AppIdKey: ParamKey<String>("appId")
    class IntegerKey(name: String): ParamKey<Int>(name)
    class StringKey(name: String): ParamKey<String>(name)
    class OtherIntegerKey(name: String): ParamKey<Int>(name)
    class OtherStringKey(name: String): ParamKey<String>(name)
    object TransactionIdKey: ParamKey<String>("transactionId")
    object WorkflowIdKey: ParamKey<String>("workflowId")
}
