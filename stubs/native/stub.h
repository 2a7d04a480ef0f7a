/* Reads the stub file shared by the native stand-ins: named by AGENT_STUB
 * (default stub.txt in the working folder), one item a line, words separated
 * by blanks, '#' starts a comment.  Read again on every call. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define STUBLINE 1024

static FILE *stubopen(void)
{
	char *s = getenv("AGENT_STUB");

	return fopen(s && *s ? s : "stub.txt", "r");
}

/* Next line of item kw (of any item when kw is 0) that has n words: they go
 * in w[0..n-1], w[0] the item name, the last word taking the rest of the
 * line.  Answers 1, or 0 at the end of the file. */
static int stubnext(FILE *f, const char *kw, char *buf, char **w, int n)
{
	char *s;
	int c;

	while (f && fgets(buf, STUBLINE, f)) {
		if ((s = strchr(buf, '#')) != 0)
			*s = 0;
		for (s = buf + strlen(buf); s > buf && isspace((unsigned char)s[-1]); )
			*--s = 0;
		for (c = 0, s = buf; c < n; ) {
			while (isspace((unsigned char)*s))
				s++;
			if (!*s)
				break;
			w[c++] = s;
			if (c == n)
				break;
			while (*s && !isspace((unsigned char)*s))
				s++;
			if (*s)
				*s++ = 0;
		}
		if (c == n && (!kw || !strcmp(w[0], kw)))
			return 1;
	}
	return 0;
}

/* How many lines of item kw with n words the stub file holds. */
static inline int stubcount(const char *kw, int n)
{
	char buf[STUBLINE], *w[16];
	FILE *f = stubopen();
	int c = 0;

	while (stubnext(f, kw, buf, w, n))
		c++;
	if (f)
		fclose(f);
	return c;
}
