package unnamed;

// Box width and height of the sprite kinds 0..5 in pairs:
// hero, CoinTile, Shooter2, Spitter, Shooter, Walker.

public interface Metrics
{
    int sizes[] = {
        20, 40, 30, 30, 64, 42, 43, 50, 39, 49, 37, 46
    };
}
