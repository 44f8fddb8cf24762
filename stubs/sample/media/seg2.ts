segment 2 of the sample episodes
