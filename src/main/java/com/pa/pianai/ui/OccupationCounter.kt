package com.pa.pianai.ui

import io.reactivex.functions.Consumer

class OccupationCounter(private val content: OccupationDialogContent) : Consumer<CharSequence>{
    override fun accept(t: CharSequence) {
        // Nothing is shown while the limit view is unset.
        content.builder.wordsLimitView.element?.let { limitView ->
            limitView.text = "${t.length}/${content.builder.maxLength}"
        }

    }


}
