{"code":0,"msg":{"cdn":"https://review.game.example/","plat":"https://review-plat.game.example/","type":0,"regular_force_down":1,"examine_force_down":0}}
