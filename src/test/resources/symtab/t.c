int helper(int v);

static int twice(int v) {
  return v * 2;
}

static inline __attribute__((always_inline)) int inc(int v) {
  return v + 1;
}

int add(int a, int b) {
  int s = a + b;
  return twice(s);
}

int main(void) {
  return inc(add(1, 2)) + helper(3);
}
