package unnamed;

class EmptyPlaceholder {
}
