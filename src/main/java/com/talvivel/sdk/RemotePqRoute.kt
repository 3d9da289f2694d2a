package com.talvivel.sdk

/** A remote Talvivel bridge address and a factory for its channel. */
public class RemotePqRoute(
    public val url: String,
    public val create: () -> PqChannel,
)
