package com.pa.pianai.ui

import io.reactivex.functions.Consumer

class OccupationCounter(private val layout: OccupationDialogContent) : Consumer<CharSequence>{
    override fun accept(t: CharSequence) {
        // Nothing is shown while the limit view is unset.
        layout.builder.wordsLimitView.element?.let { limitView ->
            limitView.text = "${t.length}/${layout.builder.maxLength}"
        }

    }


}
