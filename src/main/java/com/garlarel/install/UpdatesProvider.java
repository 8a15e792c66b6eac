package com.garlarel.install;

import androidx.core.content.FileProvider;

/** FileProvider for the update packages handed to the system installer. */
public final class UpdatesProvider extends FileProvider {}
