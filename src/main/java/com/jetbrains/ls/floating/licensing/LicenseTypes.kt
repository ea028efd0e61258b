package com.jetbrains.ls.floating.licensing

// The licences these comparators order are the server's own.
typealias License = com.jetbrains.ls.floating.state.License
typealias ProductGroup = com.jetbrains.ls.floating.state.License
