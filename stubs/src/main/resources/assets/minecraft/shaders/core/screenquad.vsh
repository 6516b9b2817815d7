// Placeholder for the game's built-in screenquad vertex shader, which the stand-in game does not compile.
