package com.sourcepoint.cmplibrary.creation;

import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

import kotlin.jvm.functions.Function1;

/** Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". */
public final class SpConfigDataBuilderKt {
    public static SpConfig config(Function1 block) {
        SpConfigDataBuilder builder = new SpConfigDataBuilder();
        block.invoke(builder);
        return builder.build();
    }
}
