package com.lanvino.common.controller.briaapi

/** The app's API server for other apps; created when FeatureBriaApi and BriaApiEnabled are on. */
class BriaServerController
