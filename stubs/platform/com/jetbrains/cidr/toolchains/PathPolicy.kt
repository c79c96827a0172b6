// Stand-in for the IDE platform's C/C++ support: where a tool set's own PATH entries go.
package com.jetbrains.cidr.toolchains

enum class PathPolicy { APPEND, PREPEND }
