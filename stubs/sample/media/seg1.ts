segment 1 of the sample episodes
