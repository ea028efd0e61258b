/* Stand-in for the Sausa helper script of Kara's Bootstrap helpers, which no registry serves: the
   pages need nothing from it, so it does nothing. */
