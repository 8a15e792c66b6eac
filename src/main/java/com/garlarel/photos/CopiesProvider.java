package com.garlarel.photos;

import androidx.core.content.FileProvider;

/** FileProvider for the copies shared with other applications. */
public final class CopiesProvider extends FileProvider {}
