package i.xapk.installer.fragment.troubles

import com.fendavo.xapkinstaller.fragment.troubles.TroublesFragment

/** Leaves the screen the same way as its Close button: through the back action. */
class TroublesCloseListener(private val fragment: TroublesFragment) : () -> Unit {
    override fun invoke() {
        fragment.requireActivity().onBackPressed()
    }
}
