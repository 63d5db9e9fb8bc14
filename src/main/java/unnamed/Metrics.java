package unnamed;

// Box width and height of the sprite kinds 0..5 in pairs:
// hero, CoinTile, Shooter2, Spitter, Shooter, Walker.

public interface Metrics
{
    int sizes[] = {
        20, 40, 26, 26, 40, 36, 30, 44, 26, 44, 26, 42
    };
}
