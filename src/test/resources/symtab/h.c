int helper(int v) { return v * v + 7; }
