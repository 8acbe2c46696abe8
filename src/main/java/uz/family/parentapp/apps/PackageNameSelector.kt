/*
 * Function object that returns each row's packageName, with the result typed as Any?.
 */
package uz.family.parentapp.apps

private object PackageNameSelector : (AppRowState) -> Any? {
    override fun invoke(it: AppRowState) = it.packageName
}
